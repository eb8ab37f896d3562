/*
 * Helpers for module tests: one starts a server with the op Steve online, and the other writes
 * settings into a module's YAML file and then makes the plugin read it again, so tests change
 * settings the way an admin would.
 */
package me.cydarix.jettunified.modules;

import java.io.File;
import java.io.IOException;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.configuration.file.YamlConfiguration;

/** The console of a server with the op Steve online, and module settings edited as an admin does. */
public final class ModuleConsole {
    private ModuleConsole() {
    }

    public static ConsoleSession withSteve(File serverFolder) throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "op Steve");
        return console;
    }

    /** Key, value... of modules/&lt;module&gt;/config.yml; "smpcore/&lt;sub&gt;" edits SmpCoreModules/&lt;sub&gt;.yml. */
    public static void set(ConsoleSession console, String module, Object... settings) throws IOException {
        boolean smpCore = module.startsWith("smpcore/");
        File file = new File(console.plugin().getDataFolder(), smpCore
                ? "modules/smpcore/SmpCoreModules/" + module.substring(8) + ".yml" : "modules/" + module + "/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Settings come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and a key that is not a String throws ClassCastException.
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(file);
        // Sub-module files are reread by /smpcore reload typed at the console; any other module is
        // reloaded by its name through the module manager.
        if (smpCore) {
            console.type("/smpcore reload");
        } else {
            console.plugin().getModuleManager().reloadModule(module);
        }
    }
}
