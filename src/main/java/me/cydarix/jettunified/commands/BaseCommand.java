/*
 * Base class holding a command's name and owning plugin, with the defaults CommandManager consults
 * before dispatch: no permission, console allowed and no tab completions. Subclasses implement
 * execute and may override the rest.
 */
package me.cydarix.jettunified.commands;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * A command of the plugin, registered through the CommandManager.
 */
public abstract class BaseCommand {
    private final JettUnified plugin;
    private final String name;

    protected BaseCommand(JettUnified plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public JettUnified getPlugin() {
        return plugin;
    }

    /** The permission the command needs; null or "" means none. */
    public String getPermission() {
        return null;
    }

    /**
     * When true, CommandManager turns away non-player senders before execute runs, so an
     * overriding execute can cast the sender to Player.
     */
    protected boolean requiresPlayer() {
        return false;
    }

    protected abstract boolean execute(CommandSender sender, String label, String[] args);

    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }

    /**
     * Sends a MiniMessage text, replacing each {key} and &lt;key&gt; with the value that follows it.
     */
    protected void sendMessage(CommandSender sender, String message, String... keyValuePairs) {
        if (message == null || message.isEmpty()) {
            return;
        }
        String text = message;
        // Arguments are read two at a time; a trailing key without a value is skipped, and a null
        // value is inserted as an empty string.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            // Strips one leading < or { and one trailing > or }, so "player", "{player}" and
            // "<player>" name the same key; e.g. "Hi {player}" with "player", "Steve" becomes "Hi
            // Steve" before MiniMessage parsing.
            String key = keyValuePairs[i].replaceAll("^[<{]|[>}]$", "");
            String value = keyValuePairs[i + 1] == null ? "" : keyValuePairs[i + 1];
            text = text.replace("{" + key + "}", value).replace("<" + key + ">", value);
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize(text));
    }
}
