/*
 * Changes which mob the spawner block in the player's line of sight spawns, within 10 blocks. The
 * name goes through SpawnMobCommand.mobType, so only living, spawnable types are accepted.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Locale;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class SpawnerCommand extends BaseCommand {
    private static final int RANGE = 10;

    private final AdminToolsModule module;

    public SpawnerCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "spawner");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.spawner";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    /** /spawner &lt;mob&gt;: the spawner the player looks at (within 10 blocks) spawns that mob from now on. */
    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isSpawnerEnabled()) {
            module.sendMessage(sender, "spawner-disabled");
            return true;
        }
        if (args.length != 1) {
            module.sendMessage(sender, "spawner-usage");
            return true;
        }
        EntityType type = SpawnMobCommand.mobType(args[0]);
        if (type == null) {
            module.sendMessage(sender, "spawner-invalid-type", "type", args[0]);
            return true;
        }
        Block block = ((Player) sender).getTargetBlockExact(RANGE);
        // Looking at nothing within range and looking at a block that is not a spawner both get
        // the no-target message. getState returns a snapshot of the block, which the pattern binds
        // as a spawner.
        if (block == null || !(block.getState() instanceof CreatureSpawner spawner)) {
            module.sendMessage(sender, "spawner-no-target");
            return true;
        }
        spawner.setSpawnedType(type);
        // setSpawnedType changes only the snapshot, and update() writes it back to the block;
        // without it the spawner keeps its old mob.
        spawner.update();
        module.sendMessage(sender, "spawner-success", "type", type.name().toLowerCase(Locale.ROOT));
        return true;
    }
}
