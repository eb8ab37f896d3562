package me.cydarix.jettunified.modules.smpcore;

import java.io.File;
import java.io.IOException;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.io.TempDir;

/** Starts a server with Steve and Alex online and switches SMPCore settings as an admin does. */
abstract class SmpCoreConsoleTest {
    @TempDir
    File serverFolder;

    /** Settings: key, value... of SmpCoreModules/&lt;sub&gt;.yml. */
    ConsoleSession start(String sub, Object... settings) throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "join Alex");
        set(console, sub, settings);
        return console;
    }

    /** Edits the file, then runs /smpcore reload. */
    static void set(ConsoleSession console, String sub, Object... settings) throws IOException {
        File file = file(console, sub);
        // A missing file loads as empty. Keys not named here keep their values in the file.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Arguments come in key and value pairs, and each key must be a String. An odd count
        // throws.
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(file);
        console.type("/smpcore reload");
    }

    static File file(ConsoleSession console, String sub) {
        // This is the same path that SmpCoreCommandsTest.writeSubModule writes to.
        return new File(console.plugin().getDataFolder(), "modules/smpcore/SmpCoreModules/" + sub + ".yml");
    }
}
