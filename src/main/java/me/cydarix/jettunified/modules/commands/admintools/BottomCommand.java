/*
 * Teleports the player, down or up, to the lowest spot in their own column that
 * TopCommand.isSafeTeleportSpace accepts, keeping x, z, yaw and pitch.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BottomCommand extends BaseCommand {
    private final AdminToolsModule module;

    public BottomCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "bottom");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.bottom";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    /** The lowest safe spot of the player's column: TopCommand's rules, searched from the bottom up. */
    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isBottomEnabled()) {
            module.sendMessage(sender, "bottom-disabled");
            return true;
        }
        Player player = (Player) sender;
        Location location = player.getLocation();
        World world = location.getWorld();
        int x = location.getBlockX();
        int z = location.getBlockZ();
        // y is the floor block, and y + 1 and y + 2 are the two blocks above it, passed in that
        // order with the floor last; the bound y + 2 < max height keeps the upper block inside the
        // world, e.g. with a max height of 320 the last floor tried is 317.
        for (int y = world.getMinHeight(); y + 2 < world.getMaxHeight(); y++) {
            if (TopCommand.isSafeTeleportSpace(world.getBlockAt(x, y + 1, z), world.getBlockAt(x, y + 2, z),
                    world.getBlockAt(x, y, z))) {
                // Standing at y + 1 puts the feet on top of the floor block; keeping the player's
                // exact x and z avoids snapping to the block corner.
                player.teleport(new Location(world, location.getX(), y + 1, location.getZ(),
                        location.getYaw(), location.getPitch()));
                module.sendMessage(sender, "bottom-success");
                return true;
            }
        }
        module.sendMessage(sender, "bottom-invalid");
        return true;
    }
}
