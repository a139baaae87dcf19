package org.apache.a.b.c;

import org.apache.a.g.g;

/**
 * Stand-in replacement for the obfuscated HTTP client that ServerClient uses: a POST request,
 * whose body a(entity) sets.
 */
public class h {
    private final String url;
    private g entity;

    public h(String url) {
        this.url = url;
    }

    public void a(g entity) {
        this.entity = entity;
    }

    public String getUrl() {
        return url;
    }

    public g getEntity() {
        return entity;
    }
}
