/*
 * Handles the plugin's admin command: a first argument equal to reload, in any case, reloads;
 * otherwise players get the module manager GUI and other senders get a usage line.
 */
package me.cydarix.jettunified.commands;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.gui.ModuleManagerGUI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /jettunified opens the module manager; /jettunified reload re-reads modules.yml and applies it.
 */
public class JettUnifiedCommand extends BaseCommand {
    private final ModuleManagerGUI moduleManagerGUI;

    public JettUnifiedCommand(JettUnified plugin, ModuleManagerGUI moduleManagerGUI) {
        super(plugin, "jettunified");
        this.moduleManagerGUI = moduleManagerGUI;
    }

    @Override
    public String getPermission() {
        return "jettunified.admin";
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            // The file is re-read before the modules reload, so each module sees the new values
            // when it reapplies them.
            getPlugin().getConfigManager().reloadModulesConfig();
            getPlugin().getModuleManager().reloadAllModules();
            sendMessage(sender, "<green>JettUnified reloaded modules.yml.</green>");
            return true;
        }
        if (sender instanceof Player player) {
            moduleManagerGUI.open(player);
        } else {
            sendMessage(sender, "<yellow>Usage: /" + label + " reload</yellow>");
        }
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Offers reload only for the first argument and only while the typed text, lower-cased, is
        // a prefix of it, e.g. "" or "RE" gives reload and "x" gives nothing.
        return args.length == 1 && "reload".startsWith(args[0].toLowerCase()) ? List.of("reload") : Collections.emptyList();
    }
}
