/*
 * Spawns between 1 and 50 of a named living entity where the player stands. mobType turns the name
 * into an EntityType without regard to case and rejects types that are not living or cannot be
 * spawned. SpawnerCommand uses the same lookup, so both commands accept the same names.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Locale;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class SpawnMobCommand extends BaseCommand {
    private static final int MAX_AMOUNT = 50;

    private final AdminToolsModule module;

    public SpawnMobCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "spawnmob");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.spawnmob";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    /** /spawnmob &lt;mob&gt; [amount]: that many of the mob (1 to 50) where the player stands. */
    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isSpawnMobEnabled()) {
            module.sendMessage(sender, "spawnmob-disabled");
            return true;
        }
        // One or two arguments only: the mob name and an optional count.
        if (args.length < 1 || args.length > 2) {
            module.sendMessage(sender, "spawnmob-usage");
            return true;
        }
        EntityType type = mobType(args[0]);
        if (type == null) {
            module.sendMessage(sender, "spawnmob-invalid-type", "type", args[0]);
            return true;
        }
        int amount;
        try {
            amount = args.length == 2 ? Integer.parseInt(args[1]) : 1;
        } catch (NumberFormatException e) {
            // A count that is not a number becomes 0, so it fails the range check below with the
            // same message as 0 or 51.
            amount = 0;
        }
        if (amount < 1 || amount > MAX_AMOUNT) {
            module.sendMessage(sender, "spawnmob-invalid-amount", "max", String.valueOf(MAX_AMOUNT));
            return true;
        }
        Player player = (Player) sender;
        for (int i = 0; i < amount; i++) {
            // Every entity goes to the same location with one spawnEntity call each, so an amount
            // of 50 stacks 50 mobs on one spot.
            player.getWorld().spawnEntity(player.getLocation(), type);
        }
        // The type is shown in lower case, for example "zombie" for ZOMBIE.
        sendMessage(sender, module.getMessage("spawnmob-success"), "amount", String.valueOf(amount), "type",
                type.name().toLowerCase(Locale.ROOT));
        return true;
    }

    /** The living kind of entity of that name that can be spawned, or null. */
    static EntityType mobType(String name) {
        try {
            // valueOf needs the enum constant name, so "cave_spider" matches but "cave spider"
            // throws and ends as null.
            EntityType type = EntityType.valueOf(name.toUpperCase(Locale.ROOT));
            // ZOMBIE passes both checks, ARROW fails isAlive, and PLAYER fails isSpawnable.
            return type.isAlive() && type.isSpawnable() ? type : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
