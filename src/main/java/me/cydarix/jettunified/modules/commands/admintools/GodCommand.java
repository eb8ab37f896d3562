/*
 * Toggles god mode for the sending player when the module's god toggle is on. The on/off state is
 * kept by the module rather than on the player, so execute reads it, stores the inverse and
 * replies with the matching key.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GodCommand extends BaseCommand {

    private final AdminToolsModule module;

    public GodCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "god");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.god";
    }

    @Override
    protected boolean requiresPlayer() {
        // execute casts the sender to Player without a check, so this must remain true.
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isGodEnabled()) {
            module.sendMessage(sender, "god-disabled");
            return true;
        }

        Player player = (Player) sender;
        // Each use flips what the module currently holds: the first use turns god mode on and the
        // next turns it off.
        boolean enabled = !module.isGodModeEnabled(player);
        module.setGodMode(player, enabled);
        module.sendMessage(sender, enabled ? "god-enabled" : "god-disabled");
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
