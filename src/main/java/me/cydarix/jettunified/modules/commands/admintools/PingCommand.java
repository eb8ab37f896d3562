/*
 * Reports the sender's own latency, as returned by Player.getPing, through the module's
 * ping-success message with the value in the {ping} placeholder. When the feature switch is off,
 * it shows the disabled message instead.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PingCommand extends BaseCommand {
    private final AdminToolsModule module;

    public PingCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "ping");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.ping";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isPingEnabled()) {
            module.sendMessage(sender, "ping-disabled");
            return true;
        }
        // The cast assumes a player sender, which requiresPlayer() declares as required for this
        // command.
        Player player = (Player) sender;
        module.sendMessage(sender, "ping-success", "ping", String.valueOf(player.getPing()));
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The command takes no arguments, so the result is empty whether or not the permission is
        // held.
        if (!sender.hasPermission(getPermission())) return Collections.emptyList();
        return Collections.emptyList();
    }
}
