package org.apache.a;

import java.io.InputStream;

/**
 * Stand-in replacement for the obfuscated HTTP client that ServerClient uses: the response of an
 * executed request, with its status code and its body.
 */
public class s {

    /** The status line: b() is the HTTP status code. */
    public static class StatusLine {
        private final int statusCode;

        StatusLine(int statusCode) {
            this.statusCode = statusCode;
        }

        public int b() {
            return statusCode;
        }
    }

    private final StatusLine statusLine;
    private final k_2 entity;

    public s(int statusCode, InputStream body) {
        this.statusLine = new StatusLine(statusCode);
        this.entity = new k_2(body);
    }

    public StatusLine a() {
        return statusLine;
    }

    public k_2 b() {
        return entity;
    }
}
