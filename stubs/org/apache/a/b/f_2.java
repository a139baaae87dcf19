package org.apache.a.b;

import java.io.IOException;

/**
 * Stand-in replacement for the obfuscated HTTP client that ServerClient uses: a request that
 * breaks the HTTP protocol (a malformed URL, a refused method, endless redirects).
 */
public class f_2 extends IOException {

    public f_2(Throwable cause) {
        super(cause);
    }
}
