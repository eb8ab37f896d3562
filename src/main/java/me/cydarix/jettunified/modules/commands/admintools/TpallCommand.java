/*
 * Teleports every other online player to the calling player's location. Each moved player is told
 * who pulled them, and the caller then gets the total count. Nothing happens when the module has
 * the command disabled.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpallCommand extends BaseCommand {
    private final AdminToolsModule module;

    public TpallCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "tpall");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.tpall";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isTpallEnabled()) {
            module.sendMessage(sender, "tpall-disabled");
            return true;
        }

        Player player = (Player) sender;
        int teleported = 0;

        for (Player target : Bukkit.getOnlinePlayers()) {
            // The caller is skipped, so they are neither moved nor counted nor sent the target
            // message.
            if (target.equals(player)) {
                continue;
            }
            // The location is read again for each target. All targets land on the caller's
            // position as it is at that point in the loop.
            target.teleport(player.getLocation());
            module.sendMessage(target, "tpall-target", "player", player.getName());
            teleported++;
        }

        // With no other players online, the loop does nothing and the count is reported as 0.
        module.sendMessage(sender, "tpall-success", "count", String.valueOf(teleported));
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }
}
