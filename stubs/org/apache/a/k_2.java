package org.apache.a;

import java.io.InputStream;

/**
 * Stand-in replacement for the obfuscated HTTP client that ServerClient uses: a response body,
 * read through f().
 */
public class k_2 {
    private final InputStream content;

    public k_2(InputStream content) {
        this.content = content;
    }

    public InputStream f() {
        return content;
    }
}
