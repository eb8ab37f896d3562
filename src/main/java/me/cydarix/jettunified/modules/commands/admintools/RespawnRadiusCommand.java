/*
 * Sets the spawn radius game rule on the world the calling player is standing in. The command
 * takes exactly one non-negative whole number. Every failure path sends a module message and
 * returns true rather than falling through.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RespawnRadiusCommand extends BaseCommand {

    private final AdminToolsModule module;

    public RespawnRadiusCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "respawnradius");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.respawnradius";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isRespawnRadiusEnabled()) {
            module.sendMessage(sender, "respawnradius-disabled");
            return true;
        }
        // Zero arguments and two or more arguments both get the usage message.
        if (args.length != 1) {
            module.sendMessage(sender, "respawnradius-usage");
            return true;
        }
        int radius;
        try {
            // Non-numeric input such as "ten", or a value beyond int range, lands in the catch
            // block.
            radius = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            module.sendMessage(sender, "respawnradius-invalid");
            return true;
        }
        // Zero passes this check and there is no upper limit here, so "0" and "500" are both
        // applied as given.
        if (radius < 0) {
            module.sendMessage(sender, "respawnradius-invalid");
            return true;
        }

        Player player = (Player) sender;
        World world = player.getWorld();
        // Only the sender's current world changes; other worlds keep their own value.
        world.setGameRule(GameRule.SPAWN_RADIUS, radius);

        // The parsed number is echoed through the "value" placeholder, so "007" is reported as
        // "7".
        module.sendMessage(sender, "respawnradius-success", "value", String.valueOf(radius));
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
