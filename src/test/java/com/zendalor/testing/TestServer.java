package com.zendalor.testing;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;

import standin.server.StandinServer;

/**
 * Starts the plug-in in the stand-in server in-process, as the console does, for the job tests.
 */
public final class TestServer implements AutoCloseable {

    private final StandinServer server;

    private TestServer(StandinServer server) {
        this.server = server;
    }

    /** Starts with the shipped config.yml. */
    public static TestServer start(Path data) {
        return new TestServer(StandinServer.start(data));
    }

    /** Writes the shipped config.yml, passed through {@code edit}, into the data folder, then starts. */
    public static TestServer start(Path data, UnaryOperator<String> edit) {
        try (InputStream shipped = TestServer.class.getResourceAsStream("/config.yml")) {
            Path folder = pluginFolder(data);
            Files.createDirectories(folder);
            String text = new String(shipped.readAllBytes(), StandardCharsets.UTF_8);
            Files.writeString(folder.resolve("config.yml"), edit.apply(text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return start(data);
    }

    /** Replaces the first line of config.yml that starts (after indentation) with {@code key:}. */
    public static UnaryOperator<String> set(String key, String value) {
        return text -> text.replaceFirst("(?m)^(\\s*)" + java.util.regex.Pattern.quote(key) + ":.*$",
                "$1" + key + ": " + java.util.regex.Matcher.quoteReplacement(value));
    }

    public static Path pluginFolder(Path data) {
        return data.resolve("plugins").resolve("ZendaLor");
    }

    /** Runs one console line (a command or a verb) and returns every line printed meanwhile. */
    public List<String> run(String line) {
        return server.consoleCapture(line);
    }

    /** Runs one console line and returns what it printed, one line after another. */
    public String say(String line) {
        return String.join("\n", run(line));
    }

    /** Runs several console lines and returns all that they printed. */
    public String script(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(say(line)).append('\n');
        }
        return out.toString();
    }

    /** Fails unless {@code out} holds every one of {@code lines}. */
    public static void assertHas(String out, String... lines) {
        for (String line : lines) {
            org.junit.jupiter.api.Assertions.assertTrue(out.contains(line), () -> "missing '" + line + "' in\n" + out);
        }
    }

    public StandinServer server() {
        return server;
    }

    @Override
    public void close() {
        server.stop();
    }
}
