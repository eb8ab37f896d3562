package me.cydarix.jettunified;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.craftbukkit.Main;

/**
 * The stand-in server's console, started on a folder of its own: typed lines in, what the server shows out.
 */
public final class ConsoleSession implements AutoCloseable {
    /**
     * Everything the server prints lands here. type() and shown() empty it, so each call returns
     * only what is new.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Server server;

    public ConsoleSession(File serverFolder) throws Exception {
        // Only standard output is captured, read back as UTF-8. Errors go straight to System.err.
        server = Main.start(new PrintStream(output, true, StandardCharsets.UTF_8), System.err, serverFolder);
    }

    /** Carries out the lines and returns what the server showed meanwhile. */
    public String type(String... lines) {
        // Emptied first, so earlier output such as startup text is not returned.
        output.reset();
        for (String line : lines) {
            Main.handle(server, line);
        }
        return shown();
    }

    /** What the server showed since the last type() or shown(), e.g. on a call the test made. */
    public String shown() {
        String shown = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return shown;
    }

    public JettUnified plugin() {
        return (JettUnified) server.getPluginManager().getPlugin("JettUnified");
    }

    @Override
    public void close() {
        Main.stop(server);
    }
}
