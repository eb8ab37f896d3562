/*
 * Enforces jail rules for ModerationModule with four handlers, all at HIGHEST priority and
 * skipping events that are already cancelled. Moves and commands are checked only for jailed
 * players. Building and breaking are checked for every player against the jail protection region,
 * and the module decides who may bypass. All message texts come from module.parseMessage.
 */
package me.cydarix.jettunified.modules.commands.moderation;

import java.util.Locale;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Keeps jailed players inside their jail and away from the commands that would take them out of it,
 * and keeps everyone who may not bypass it from building or breaking around a jail.
 */
public class JailProtectionListener implements Listener {
    private final ModerationModule module;

    public JailProtectionListener(ModerationModule module, JettUnified plugin) {
        this.module = module;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        ModerationModule.JailRecord record = module.getJailRecord(player.getUniqueId());
        // Players without a jail record, and those for whom isJailTeleporting is true, move
        // freely.
        if (record == null || module.isJailTeleporting(player.getUniqueId())) {
            return;
        }
        ModerationModule.JailLocation jail = module.getJail(record.getJailName());
        Location to = event.getTo();
        // If the record's jail is not found, the check falls back to isLocationInsideJailRegion on
        // the destination.
        boolean inside = jail != null ? jail.contains(to) : module.isLocationInsideJailRegion(to);
        if (!inside) {
            // A cancelled move keeps the player at the position they came from.
            event.setCancelled(true);
            player.sendMessage(module.parseMessage("jail-command-blocked"));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (isProtected(event.getPlayer(), event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (isProtected(event.getPlayer(), event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!module.isJailed(player.getUniqueId())) {
            return;
        }
        // Both sides are normalized, so "/Spawn" matches a configured "spawn" or "/spawn".
        String line = normalize(event.getMessage());
        for (String blocked : module.getJailTeleportBlockedCommands()) {
            String command = normalize(blocked);
            // A match needs the whole command, or the command followed by a space. A blocked "tp"
            // therefore stops "/tp" and "/tp Steve" but not "/tpa". Empty configured entries are
            // skipped.
            if (!command.isEmpty() && (line.equals(command) || line.startsWith(command + " "))) {
                event.setCancelled(true);
                player.sendMessage(module.parseMessage("jail-command-blocked"));
                return;
            }
        }
    }

    /** A command line or configured command in lower case, without its "/". */
    private static String normalize(String command) {
        String cleaned = command.trim().toLowerCase(Locale.ROOT);
        // Only one leading slash is removed, after trimming, so " /Spawn " becomes "spawn".
        return cleaned.startsWith("/") ? cleaned.substring(1) : cleaned;
    }

    /** Whether the player, who may not bypass jail protection, would build or break inside a jail's protection radius. */
    private boolean isProtected(Player player, Location location) {
        // Bypass is checked first, so players allowed to bypass are never messaged. Other players
        // are blocked only for locations inside the protection region.
        if (module.canBypassJailProtection(player) || !module.isLocationInsideJailProtectionRegion(location)) {
            return false;
        }
        // The player is told the protection radius each time a build or break is refused.
        player.sendMessage(module.parseMessage("jail-protection-blocked",
                Map.of("radius", String.valueOf(module.getJailProtectionRadius()))));
        return true;
    }
}
