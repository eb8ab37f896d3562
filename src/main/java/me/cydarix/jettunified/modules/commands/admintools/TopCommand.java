/*
 * Moves the calling player onto the highest safe standing spot in their current block column. It
 * keeps their horizontal position and facing. execute scans the column downward from the world's
 * reported highest block. It stops at the first solid, non-hazardous ground block that has two
 * open blocks above it for the player's feet and head. The static helpers define solid ground,
 * open space and the hazardous materials. If no spot is found, the player stays put and gets the
 * invalid message.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TopCommand extends BaseCommand {
    private final AdminToolsModule module;

    public TopCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "top");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.top";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isTopEnabled()) {
            module.sendMessage(sender, "top-disabled");
            return true;
        }

        Player player = (Player) sender;
        Location location = player.getLocation();
        int x = location.getBlockX();
        int z = location.getBlockZ();
        // The scan starts from the server's highest block in this column rather than from the
        // player's own height, so a player underground is lifted to the surface.
        int highestY = location.getWorld().getHighestBlockYAt(x, z);

        // Scanning downward means the first match is the highest usable spot. For example, a
        // cactus on top is skipped and the scan continues to the block under it.
        for (int y = highestY; y >= location.getWorld().getMinHeight(); y--) {
            Block groundBlock = location.getWorld().getBlockAt(x, y, z);
            if (!isSolidGroundBlock(groundBlock)) {
                continue;
            }

            int feetY = y + 1;
            // Ground at the top build layer has no room above it inside the world, so it is
            // skipped.
            if (feetY >= location.getWorld().getMaxHeight()) {
                continue;
            }

            Block feetBlock = location.getWorld().getBlockAt(x, feetY, z);
            Block headBlock = location.getWorld().getBlockAt(x, feetY + 1, z);

            if (!isSafeTeleportSpace(feetBlock, headBlock, groundBlock)) {
                continue;
            }

            // The exact x and z values and the yaw and pitch are kept, and only the height
            // changes, so the player is not snapped to the block centre.
            Location target = new Location(location.getWorld(), location.getX(), feetY, location.getZ(),
                    location.getYaw(), location.getPitch());
            player.teleport(target);
            module.sendMessage(sender, "top-success");
            return true;
        }

        module.sendMessage(sender, "top-invalid");
        return true;
    }

    private static boolean isSolidGroundBlock(Block block) {
        Material type = block.getType();
        return type.isSolid() && !isUnsafeBlock(type);
    }

    /**
     * Besides checking the two open blocks, this checks the ground again, so it also works when
     * called with blocks the scan has not already filtered.
     */
    static boolean isSafeTeleportSpace(Block feetBlock, Block headBlock, Block belowBlock) {
        if (!isSolidGroundBlock(belowBlock)) {
            return false;
        }
        return isOpenTeleportSpace(feetBlock) && isOpenTeleportSpace(headBlock);
    }

    private static boolean isOpenTeleportSpace(Block block) {
        Material type = block.getType();
        if (type.isAir()) {
            return true;
        }
        // Air and water always count as open, so the player can be placed standing in water.
        if (type == Material.WATER) {
            return true;
        }
        // Other passable blocks count as open only if they are not hazards. Fire and powder snow
        // are left out here even when the block is passable.
        return block.isPassable() && !isUnsafeBlock(type);
    }

    /**
     * The same hazard list applies to ground and to open space. For example, a campfire block is
     * rejected whether it would be stood on or stood in.
     */
    private static boolean isUnsafeBlock(Material type) {
        return type == Material.LAVA
                || type == Material.POWDER_SNOW
                || type == Material.CACTUS
            || type == Material.FIRE
            || type == Material.CAMPFIRE
            || type == Material.SOUL_CAMPFIRE;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }
}
