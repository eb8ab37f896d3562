/*
 * Sets the time of day in the calling player's world to tick 1000 and confirms. Any arguments are
 * ignored.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SleepCommand extends BaseCommand {
    private final AdminToolsModule module;

    public SleepCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "sleep");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.sleep";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isSleepEnabled()) {
            module.sendMessage(sender, "sleep-disabled");
            return true;
        }

        // The cast is valid because requiresPlayer returns true.
        Player player = (Player) sender;
        World world = player.getWorld();
        // Only the sender's current world is affected; other worlds keep their time.
        world.setTime(1000);
        module.sendMessage(sender, "sleep-success");
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The command takes no arguments, so there is nothing to suggest.
        return Collections.emptyList();
    }
}
