/*
 * Keeps its own map from lower-cased name to a wrapping Command and mirrors each entry, plus every
 * alias, into the server's known-commands map. The wrapper checks the permission and then the
 * player-only rule, sending the configured message and stopping if either fails, and otherwise
 * hands off to the BaseCommand's execute and tabComplete.
 */
package me.cydarix.jettunified.commands;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Registers the plugin's commands into the server's command map at runtime,
 * over any command of the same name already there.
 */
public class CommandManager {
    private final JettUnified plugin;
    /**
     * Keyed by lower-cased primary name; unregisterCommand uses it to find the wrapper and the
     * aliases to remove.
     */
    private final Map<String, RegisteredCommand> registered = new HashMap<>();

    public CommandManager(JettUnified plugin) {
        this.plugin = plugin;
    }

    public void registerCommand(String name, BaseCommand command, String permission) {
        registerCommand(name, command, permission, Collections.emptyList());
    }

    public void registerCommand(String name, BaseCommand command, String permission, List<String> aliases) {
        String key = name.toLowerCase(Locale.ROOT);
        // Removing any earlier registration under this name first also clears its old aliases, so
        // re-registering with fewer aliases leaves none of the old ones behind.
        unregisterCommand(key);
        RegisteredCommand registeredCommand = new RegisteredCommand(key, command,
                permission != null ? permission : command.getPermission(), aliases);
        Map<String, Command> known = plugin.getServer().getCommandMap().getKnownCommands();
        // put replaces whatever the server already had under the name or alias.
        known.put(key, registeredCommand);
        for (String alias : aliases) {
            known.put(alias.toLowerCase(Locale.ROOT), registeredCommand);
        }
        registered.put(key, registeredCommand);
    }

    public void unregisterCommand(String name) {
        RegisteredCommand registeredCommand = registered.remove(name.toLowerCase(Locale.ROOT));
        if (registeredCommand == null) {
            return;
        }
        Map<String, Command> known = plugin.getServer().getCommandMap().getKnownCommands();
        // The two-argument remove deletes an entry only while it still maps to this wrapper, so a
        // name that something else has since taken over is left alone.
        known.remove(registeredCommand.getName(), registeredCommand);
        for (String alias : registeredCommand.getAliases()) {
            known.remove(alias.toLowerCase(Locale.ROOT), registeredCommand);
        }
    }

    private final class RegisteredCommand extends Command {
        private final BaseCommand command;
        private final String permission;

        private RegisteredCommand(String name, BaseCommand command, String permission, List<String> aliases) {
            super(name);
            setAliases(aliases);
            this.command = command;
            this.permission = permission;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // The permission is checked before the player-only rule; either failure returns true
            // without calling the command's execute.
            if (permission != null && !permission.isEmpty() && !sender.hasPermission(permission)) {
                command.sendMessage(sender, plugin.getMessageManager().getMessage("messages.no-permission"));
                return true;
            }
            if (command.requiresPlayer() && !(sender instanceof Player)) {
                command.sendMessage(sender, plugin.getMessageManager().getMessage("messages.player-only"));
                return true;
            }
            return command.execute(sender, label, args);
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            return command.tabComplete(sender, this, alias, args);
        }
    }
}
