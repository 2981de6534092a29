package com.quarelor.frphimc;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * A player at the stand-in client: the mod started by the launcher as Fabric would, in its own
 * directory, with the player's actions written to its standard input and its output read back.
 */
public final class Player implements AutoCloseable {
    private final Process process;
    private final Writer in;
    private final StringBuffer out = new StringBuffer();
    private int mark;

    public Player(Path dir, String name) throws IOException {
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfrphimc.beaconAddress=127.0.0.1", "-cp", System.getProperty("java.class.path"),
                "standin.Launcher", "--username", name)
                .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        await("[READY]");
    }

    /** Does the actions; later awaits look only at the output that follows them. */
    public Player act(String... lines) throws IOException {
        mark = out.length();
        for (String line : lines) in.write(line + "\n");
        in.flush();
        return this;
    }

    /** Waits up to 10 s for text in the output since the last act, and returns that output. */
    public String await(String text) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            String since = out.substring(mark);
            if (since.contains(text)) return since;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return fail("no \"" + text + "\" in:\n" + out.substring(mark));
    }

    /** Does the actions, then a look, and returns the output once the look is printed. */
    public String look(String... lines) throws IOException {
        act(lines);
        in.write("look\nchat /frphi status\n");
        in.flush();
        return await("FRPHIMC: ");
    }

    /** Looks again and again, up to 10 s, until the look shows text; returns that look. */
    public String lookFor(String text) throws IOException {
        long end = System.currentTimeMillis() + 10_000;
        String out = look();
        while (!out.contains(text) && System.currentTimeMillis() < end) out = look();
        return out.contains(text) ? out : fail("no \"" + text + "\" in:\n" + out);
    }

    @Override
    public void close() throws Exception {
        in.close();
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
