/*
 * Handles an admin command that spawns primed TNT around an online player. It checks the feature
 * switch, the target name, vanish visibility and an optional amount, then spawns the TNT in a ring
 * above the target. Each spawned TNT's UUID is registered with the module through trackNukeTnt,
 * and a delayed scheduler task later unregisters those same IDs. The module therefore holds them
 * only for the fuse plus a grace period. Amount limits and fuse length are read from the module on
 * each call. Tab completion suggests visible online names and the configured default and maximum
 * amounts.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;

public class NukeCommand extends BaseCommand {
    /**
     * Shared module that supplies the feature switches, configured limits, message lookup and the
     * set of tracked TNT IDs.
     */
    private final AdminToolsModule module;

    public NukeCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "nuke");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.nuke";
    }

    @Override
    protected boolean requiresPlayer() {
        return false;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        // The feature switch is checked before the arguments, so a disabled command shows only the
        // disabled message, even when the arguments are bad.
        if (!module.isNukeEnabled()) {
            module.sendMessage(sender, "nuke-disabled");
            return true;
        }
        if (args.length < 1 || args.length > 2) {
            module.sendMessage(sender, "nuke-usage");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            module.sendMessage(sender, "nuke-player-not-found");
            return true;
        }

        me.cydarix.jettunified.modules.vanish.VanishManager vm =
                me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
        // A vanished player the sender may not target gets the same not-found message as an absent
        // player, so the reply does not show that the player is online.
        if (vm != null && !vm.isTargetable(sender, target)) {
            module.sendMessage(sender, "nuke-player-not-found");
            return true;
        }

        // Limits are read on every execution, so changed settings apply to the next use without
        // recreating the command.
        int defaultAmount = module.getNukeDefaultAmount();
        int maxAmount = module.getNukeMaxAmount();
        int fuseTicks = module.getNukeFuseTicks();
        int amount = defaultAmount;

        // Only an explicit amount is range-checked; when the argument is omitted, the configured
        // default is used as it is.
        if (args.length == 2) {
            try {
                amount = Integer.parseInt(args[1]);
            } catch (NumberFormatException exception) {
                sendMessage(sender, module.getMessage("nuke-invalid-amount"), "max", String.valueOf(maxAmount));
                return true;
            }
            // The accepted range is 1 to maxAmount inclusive. For example, with max 20, "20"
            // passes, while "0" or "21" gets the invalid-amount message with {max}=20.
            if (amount <= 0 || amount > maxAmount) {
                sendMessage(sender, module.getMessage("nuke-invalid-amount"), "max", String.valueOf(maxAmount));
                return true;
            }
        }

        Location base = target.getLocation().clone();
        World world = base.getWorld();
        if (world == null) {
            module.sendMessage(sender, "nuke-failed");
            return true;
        }

        // Spread TNT in a small ring so the blasts don't collapse onto one block
        int spawned = 0;
        List<java.util.UUID> spawnedIds = new ArrayList<>();
        for (int i = 0; i < amount; i++) {
            // The angle step divides the circle by at most 8 positions. With amount 4, the angles
            // are 0°, 90°, 180° and 270°. With amount 10, the step is 45°, so i=9 lands on the
            // same spot as i=1.
            double angle = (2.0 * Math.PI * i) / Math.max(1, Math.min(amount, 8));
            // The first TNT sits at the centre and every later one sits on a ring of radius 1.5
            // blocks.
            double radius = (i == 0) ? 0.0 : 1.5;
            // Cloning base on each pass keeps the offsets from adding up. Each spot is one block
            // above the target's feet.
            Location spot = base.clone().add(
                    Math.cos(angle) * radius,
                    1.0,
                    Math.sin(angle) * radius
            );
            try {
                var entity = world.spawnEntity(spot, EntityType.TNT);
                // Only entities that come back as TNTPrimed get the fuse, tracking and count.
                if (entity instanceof TNTPrimed tnt) {
                    tnt.setFuseTicks(fuseTicks);
                    module.trackNukeTnt(tnt.getUniqueId());
                    spawnedIds.add(tnt.getUniqueId());
                    spawned++;
                }
            } catch (Exception ignored) {
                // The first spawn failure ends the loop. TNT already spawned stays in the world
                // and counts toward the partial-success message.
                break;
            }
        }

        // With nothing spawned there are no IDs to prune, so the method returns before the cleanup
        // task is scheduled.
        if (spawned == 0) {
            module.sendMessage(sender, "nuke-failed");
            return true;
        }

        // Prune IDs after fuse + small grace so the set doesn't grow indefinitely.
        final List<java.util.UUID> tracked = new ArrayList<>(spawnedIds);
        // The delay is the fuse plus 200 ticks. For example, a fuse of 80 ticks gives removal
        // after 280 ticks, about 14 seconds at the normal 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(getPlugin(), () -> {
            for (java.util.UUID id : tracked) {
                module.untrackNukeTnt(id);
            }
        }, fuseTicks + 200L);

        if (spawned == 0) {
            module.sendMessage(sender, "nuke-failed");
            return true;
        }
        if (spawned < amount) {
            sendMessage(sender, module.getMessage("nuke-partial"),
                    "spawned", String.valueOf(spawned),
                    "requested", String.valueOf(amount),
                    "player", target.getName());
            return true;
        }
        sendMessage(sender, module.getMessage("nuke-success"),
                "amount", String.valueOf(spawned),
                "player", target.getName());
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) return Collections.emptyList();
        if (args.length == 1) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm =
                    me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            // The console has no Player, so it is passed to canSee as a null viewer.
            return Bukkit.getOnlinePlayers().stream()
                    .filter(p -> vm == null || vm.canSee(
                            sender instanceof Player viewer ? viewer : null, p))
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // Suggests the default and the maximum amounts when they match the typed prefix, listing a
        // value only once if both are equal. For example, with default 5 and max 50, typing "5"
        // offers both.
        if (args.length == 2) {
            List<String> suggestions = new ArrayList<>();
            String def = String.valueOf(module.getNukeDefaultAmount());
            String max = String.valueOf(module.getNukeMaxAmount());
            for (String option : new String[] { def, max }) {
                if (option.startsWith(args[1]) && !suggestions.contains(option)) {
                    suggestions.add(option);
                }
            }
            return suggestions;
        }
        return Collections.emptyList();
    }
}
