/*
 * Teleports the player onto the block they are looking at, as a player-only command under the
 * jettunified.jump permission. The module can switch it off, sets the maximum ray distance and
 * supplies every message. A miss within that distance reports the distance and does not move the
 * player.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class JumpCommand extends BaseCommand {
    private final AdminToolsModule module;

    public JumpCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "jump");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.jump";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    /** Onto the top of the block the player looks at, within jump.max-distance blocks. */
    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isJumpEnabled()) {
            module.sendMessage(sender, "jump-disabled");
            return true;
        }
        Player player = (Player) sender;
        // getTargetBlockExact returns null when no block lies within the distance, for example
        // when the player looks at open sky.
        Block target = player.getTargetBlockExact(module.getJumpMaxDistance());
        if (target == null) {
            module.sendMessage(sender, "jump-no-target", "distance", String.valueOf(module.getJumpMaxDistance()));
            return true;
        }
        Location from = player.getLocation();
        // Adding 0.5 on X and Z centres the player on the block, and Y + 1 stands them on its top
        // face; yaw and pitch are kept, so the player keeps facing the same way.
        player.teleport(new Location(target.getWorld(), target.getX() + 0.5, target.getY() + 1, target.getZ() + 0.5,
                from.getYaw(), from.getPitch()));
        module.sendMessage(sender, "jump-success");
        return true;
    }
}
