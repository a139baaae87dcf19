package org.apache.a.b;

import java.io.IOException;

import org.apache.a.b.c.f;
import org.apache.a.b.c.h;
import org.apache.a.s;

/**
 * Stand-in replacement for the obfuscated HTTP client that ServerClient uses: the client, which
 * executes a GET or a POST, and whose connection manager shuts its connections down.
 */
public interface j {

    /** The client's connections: b() shuts them down. */
    interface ConnectionManager {
        void b();
    }

    s a(f request) throws f_2, IOException;

    s a(h request) throws f_2, IOException;

    ConnectionManager a();
}
