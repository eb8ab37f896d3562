/*
 * A player-only admin command that, when enabled in AdminToolsModule, spawns a lit TNT entity on
 * top of the block the sender is looking at.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class AntiochCommand extends BaseCommand {
    private static final int RANGE = 100;

    private final AdminToolsModule module;

    public AntiochCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "antioch");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.antioch";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    /** The holy hand grenade: lit TNT on the block the player looks at, within 100 blocks. */
    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isAntiochEnabled()) {
            module.sendMessage(sender, "antioch-disabled");
            return true;
        }
        // getTargetBlockExact returns null when no block is hit within RANGE, for example when the
        // player looks at the sky.
        Block target = ((Player) sender).getTargetBlockExact(RANGE);
        if (target == null) {
            module.sendMessage(sender, "antioch-no-target");
            return true;
        }
        // Offsetting by 0.5 on x and z centres the TNT over the block, and +1 on y puts it on the
        // block's top face rather than inside it.
        target.getWorld().spawnEntity(target.getLocation().add(0.5, 1, 0.5), EntityType.TNT);
        module.sendMessage(sender, "antioch-success");
        return true;
    }
}
