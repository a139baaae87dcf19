package org.apache.a.h.b;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.a.b.c.f;
import org.apache.a.b.c.h;
import org.apache.a.b.f_2;
import org.apache.a.b.j;
import org.apache.a.g.g;
import org.apache.a.s;

/**
 * Stand-in replacement for the obfuscated HTTP client that ServerClient uses: the client, which
 * executes each request through java.net.HttpURLConnection (so the JVM's http.proxyHost and
 * http.proxyPort settings apply) and keeps the connection open until its manager shuts it down.
 */
public class k implements j {
    private final List<HttpURLConnection> connections = new ArrayList<HttpURLConnection>();

    @Override
    public s a(f request) throws IOException {
        return execute("GET", request.getUrl(), null);
    }

    @Override
    public s a(h request) throws IOException {
        return execute("POST", request.getUrl(), request.getEntity());
    }

    @Override
    public ConnectionManager a() {
        return new ConnectionManager() {
            @Override
            public void b() {
                for (HttpURLConnection connection : connections) {
                    connection.disconnect();
                }
                connections.clear();
            }
        };
    }

    private s execute(String method, String url, g entity) throws IOException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connections.add(connection);
            connection.setRequestMethod(method);
            if (entity != null) {
                byte[] body = entity.getBytes();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", entity.getContentType());
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new s(status, body != null ? body : new ByteArrayInputStream(new byte[0]));
        } catch (MalformedURLException e) {
            throw new f_2(e);
        } catch (ProtocolException e) {
            throw new f_2(e);
        }
    }
}
