package org.apache.a.b.c;

/**
 * Stand-in replacement for the obfuscated HTTP client that ServerClient uses: a GET request.
 */
public class f {
    private final String url;

    public f(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
