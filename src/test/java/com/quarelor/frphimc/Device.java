package com.quarelor.frphimc;

import static org.junit.jupiter.api.Assertions.fail;

import com.quarelor.frphimc.net.MiniJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A FRPHI device speaking the room's line protocol over a plain loopback socket. */
public final class Device implements AutoCloseable {
    private final Socket socket;
    private final BufferedReader in;
    private final Writer out;

    public Device(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public void send(String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }

    /** Sends join and returns the reply (joinok or joinerr). */
    public Map<?, ?> join(String password, String name) throws IOException {
        send("{\"t\":\"join\",\"pw\":" + MiniJson.quote(password) + ",\"name\":" + MiniJson.quote(name) + "}");
        return next();
    }

    /** The next message, or null when the room closed the connection. */
    public Map<?, ?> next() throws IOException {
        String line = in.readLine();
        return line == null ? null : (Map<?, ?>) MiniJson.parse(line);
    }

    /** Reads until a message of type t arrives, skipping others. */
    public Map<?, ?> await(String t) throws IOException {
        for (Map<?, ?> m; (m = next()) != null; ) {
            if (t.equals(m.get("t"))) return m;
        }
        return fail("connection closed before " + t);
    }

    /** Fails if a message of type t arrives within ms. */
    public void assertNone(String t, int ms) throws IOException {
        socket.setSoTimeout(ms);
        try {
            for (Map<?, ?> m; (m = next()) != null; ) {
                if (t.equals(m.get("t"))) fail("unexpected " + m);
            }
        } catch (SocketTimeoutException expected) {
            // quiet, as it should be
        } finally {
            socket.setSoTimeout(5000);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
