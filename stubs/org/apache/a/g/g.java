package org.apache.a.g;

import java.io.UnsupportedEncodingException;

/**
 * Stand-in replacement for the obfuscated HTTP client that ServerClient uses: a text request
 * body, encoded in the charset b() names (UTF-8 unless set) and sent with the content type a()
 * names.
 */
public class g {
    private final String text;
    private String charset = "UTF-8";
    private String contentType = "text/plain";

    public g(String text) {
        this.text = text;
    }

    public void b(String charset) {
        this.charset = charset;
    }

    public void a(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getBytes() throws UnsupportedEncodingException {
        return text.getBytes(charset);
    }

    public String getContentType() {
        return contentType + "; charset=" + charset;
    }
}
