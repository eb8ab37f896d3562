/*
 * Handles the player-only suicide command: if the admin tools module has it enabled, it kills the
 * calling player by setting their health to zero. Otherwise it only sends the disabled message.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SuicideCommand extends BaseCommand {
    private final AdminToolsModule module;

    public SuicideCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "suicide");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.suicide";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        // The module flag is checked on every call, so turning the command off in the module takes
        // effect without re-registering it.
        if (!module.isSuicideEnabled()) {
            module.sendMessage(sender, "suicide-disabled");
            return true;
        }
        // The cast depends on requiresPlayer returning true, which means only player senders are
        // expected to reach this point.
        Player player = (Player) sender;
        player.setHealth(0.0D);
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The command takes no arguments, so callers with or without the permission both get an
        // empty suggestion list.
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }
}
