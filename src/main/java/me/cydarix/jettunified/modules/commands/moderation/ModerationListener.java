/*
 * Enforces bans and jail rules through Bukkit events, reading all state from the ModerationModule.
 * Login is refused for a UUID ban first and then for an IP ban. On join the player's IP is
 * recorded, and then the player either gets a pending release notice and return teleport, is
 * released from an expired jail, or is sent back to jail. While a player is jailed, listed and
 * private-message commands, teleports, block edits and some movement items are cancelled, and a
 * world change pulls them back to jail on the next tick. Private messages sent by any player are
 * relayed to social spy.
 */
package me.cydarix.jettunified.modules.commands.moderation;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

public class ModerationListener implements Listener {
    private final ModerationModule module;
    private final JettUnified plugin;

    public ModerationListener(ModerationModule module, JettUnified plugin) {
        this.module = module;
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        // A UUID ban takes precedence, and the IP check is skipped when one is found.
        ModerationModule.BanRecord ban = module.getBanRecord(player.getUniqueId());
        if (ban != null) {
            event.setResult(PlayerLoginEvent.Result.KICK_BANNED);
            event.kickMessage(module.buildBanDisconnect(
                player,
                ban.getReason(),
                ban.getStaff(),
                ban.getCreatedAt(),
                ban.getExpiresAt()));
            return;
        }

        // With no known address the IP ban check cannot run and login proceeds.
        String ip = event.getAddress() != null ? event.getAddress().getHostAddress() : null;
        if (ip == null) {
            return;
        }
        ModerationModule.IpBanRecord ipRecord = module.getIpBanRecord(ip);
        if (ipRecord != null) {
            event.setResult(PlayerLoginEvent.Result.KICK_BANNED);
            event.kickMessage(module.buildIpBanDisconnect(
                player,
                ip,
                ipRecord.getReason(),
                ipRecord.getStaff(),
                ipRecord.getCreatedAt(),
                ipRecord.getExpiresAt()));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Records the name and IP on every join, passing a null IP when the address is unknown.
        module.trackPlayerIp(uuid, player.getName(), player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : null);
        ModerationModule.JailRecord record = module.getJailRecord(uuid);
        if (record == null) {
            // Both pending entries are consumed here so they cannot fire on a later join, but the
            // return teleport only happens when a release notice was pending.
            ModerationModule.ReturnLocation pending = module.consumePendingUnjailReturn(uuid);
            if (module.consumePendingUnjailNotice(uuid)) {
                module.sendMessage(player, "release-message");
                Location returnLocation = ModerationModule.resolveReturnLocation(pending);
                if (returnLocation != null) {
                    player.teleport(returnLocation);
                }
            }
            return;
        }
        // A jailed player has any leftover release notice cleared, so it cannot show on a later
        // join.
        module.consumePendingUnjailNotice(uuid);
        long now = System.currentTimeMillis();

        // An expiresAt of zero or less means the jail is permanent. With an expiry of 1000 and a
        // current time of 2000 the player is released instead of being jailed.
        if (record.getExpiresAt() > 0 && record.getExpiresAt() <= now) {
            module.releasePlayer(uuid, true);
            return;
        }

        module.teleportToJail(player);
        // Map.of throws on null values, so the record's reason, jail name and staff must be
        // non-null here.
        module.sendMessage(player, "jailtime-info", Map.of(
            "reason", record.getReason(),
            "jail", record.getJailName(),
            "staff", record.getStaff(),
            "remaining", module.formatDuration(record.getExpiresAt()),
            "release", record.getExpiresAt() > 0
                ? module.formatDuration(record.getExpiresAt())
                : module.getMessage("duration-permanent")
        ));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String raw = event.getMessage();
        // The label is the first space-separated token, lowercased, so "/Msg Bob hi" gives label
        // "/msg" and labelClean "msg".
        String label = raw.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        String labelClean = label.startsWith("/") ? label.substring(1) : label;
        // Drops the first character, which is the leading slash of the command.
        String fullCmd = raw.substring(1);

        // Jail blocked commands
        if (module.isJailed(player.getUniqueId())) {
            if (isJailedBlockedCommand(label)) {
                event.setCancelled(true);
                player.sendMessage(module.parseMessage("jail-command-blocked"));
                return;
            }
        }

        // SocialSpy - intercept private message commands
        if (isPrivateMessageCommand(labelClean)) {
            // Splits into at most command, target and message. "/msg Bob hi" relays with target
            // Bob, while "/r hi" has only two parts and is not relayed.
            String[] parts = fullCmd.split(" ", 3);
            if (parts.length >= 3) {
                String targetName = parts[1];
                module.relaySocialSpy(player.getName(), targetName, "/" + fullCmd);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        // While the module flags this UUID as jail-teleporting, its own jail teleports pass
        // through.
        if (module.isJailTeleporting(player.getUniqueId())) {
            return;
        }
        if (module.isJailed(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(module.parseMessage("jail-command-blocked"));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (module.isJailed(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(module.parseMessage("jail-command-blocked"));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (module.isJailed(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(module.parseMessage("jail-command-blocked"));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!module.isJailed(player.getUniqueId())) return;

        ItemStack item = event.getItem();
        if (item == null) return;

        Material type = item.getType();
        // These items can move a player out of the jail, so using them while jailed is cancelled.
        if (type == Material.ENDER_PEARL || type == Material.CHORUS_FRUIT
                || type == Material.FIREWORK_ROCKET) {
            event.setCancelled(true);
            player.sendMessage(module.parseMessage("jail-command-blocked"));
        }
    }

    private boolean isJailedBlockedCommand(String command) {
        if (command == null || command.isBlank()) {
            return false;
        }
        // The slash is stripped and the name lowercased before it is compared with the configured
        // list or the private message names.
        String normalized = command.startsWith("/") ? command.substring(1) : command;
        normalized = normalized.toLowerCase(Locale.ROOT);
        return module.getJailBlockedCommands().contains(normalized) || isPrivateMessageCommand(normalized);
    }

    private boolean isPrivateMessageCommand(String command) {
        // The namespace is stripped, so "minecraft:msg" becomes "msg". With no colon, indexOf
        // returns -1 and substring(0) keeps the whole string.
        return List.of("msg", "m", "tell", "w", "whisper", "pm", "message", "r", "reply",
                "me", "teammsg", "tm").contains(command.substring(command.indexOf(':') + 1));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        if (module.isJailed(player.getUniqueId())) {
            // The teleport is scheduled for the next tick instead of running inside the
            // world-change event.
            Bukkit.getScheduler().runTask(plugin, () -> module.teleportToJail(player));
        }
    }
}
