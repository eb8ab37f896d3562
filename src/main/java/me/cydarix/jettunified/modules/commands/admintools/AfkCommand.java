/*
 * Toggles the sending player's AFK flag kept by AdminToolsModule and announces the new state to
 * everyone online.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AfkCommand extends BaseCommand {
    private final AdminToolsModule module;

    public AfkCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "afk");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.afk";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isAfkEnabled()) {
            module.sendMessage(sender, "afk-disabled");
            return true;
        }
        Player player = (Player) sender;
        // The new state is the negation of the stored one, so running the command twice returns
        // the player to where they started.
        boolean afk = !module.isAfk(player.getUniqueId());
        module.setAfk(player.getUniqueId(), afk);
        // Each online player, the sender included, gets the on or off broadcast with the sender's
        // name filled in.
        for (Player online : Bukkit.getOnlinePlayers()) {
            module.sendMessage(online, afk ? "afk-on-broadcast" : "afk-off-broadcast", "player", player.getName());
        }
        return true;
    }
}
