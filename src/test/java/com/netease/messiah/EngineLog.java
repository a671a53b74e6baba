/*
 * A JUnit rule that swaps System.out for an in-memory stream during each test and restores it
 * afterwards. Tests can then read back the lines prefixed with [engine] as the calls that reached
 * the engine side. matching filters those lines by substrings, which lets tests check a call's
 * name and arguments without parsing them.
 */
package com.netease.messiah;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/** Captures what reaches the engine stand-in, which prints "[engine] ..." lines to System.out. */
public class EngineLog extends ExternalResource {
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        // Autoflush is on, so each println lands in the buffer at once.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (String line : captured.toString(StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("[engine] ")) {
                lines.add(line.substring("[engine] ".length()));
            }
        }
        return lines;
    }

    /** The engine lines that contain every one of the given parts. */
    public List<String> matching(String... parts) {
        List<String> found = new ArrayList<>();
        for (String line : lines()) {
            boolean all = true;
            for (String part : parts) {
                // A line is kept only if it contains every part; with no parts given, every line
                // matches.
                all &= line.contains(part);
            }
            if (all) {
                found.add(line);
            }
        }
        return found;
    }

    public void clear() {
        captured.reset();
    }
}
