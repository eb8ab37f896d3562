/*
 * Implements the server's moderation chat commands as nested ModerationCommand subclasses, each
 * bound to one command name, with storage, message lookup and time formatting handed to a shared
 * ModerationModule. A typical execute call first checks that feature's enabled flag in the module
 * and then the argument count. It then resolves the target from the online players, subject to the
 * vanish manager's isTargetable check, or else falls back to the offline-player UUID for the typed
 * name. Finally it records the action in the module and replies with keyed messages. Tab
 * completion follows the same vanish rules. Durations become absolute expiry times as now plus the
 * parsed length, and -1 is passed when no duration is given.
 */
package me.cydarix.jettunified.modules.commands.moderation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ModerationCommands {

    private final ModerationModule module;
    private final JettUnified plugin;

    public ModerationCommands(JettUnified plugin, ModerationModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    // ── Ban ──
    public static class BanCommand extends ModerationCommand {
        /**
         * requiresPlayer is false and execute never casts the sender, so the console can ban as
         * well as players.
         */
        public BanCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "ban"); }
        @Override public String getPermission() { return "jettunified.ban"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            // A disabled feature returns true with no reply, so Bukkit does not print the
            // command's usage text either.
            if (!module.isBanEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "ban-usage"); return true; }

            // An online match supplies the exact name and UUID. A player the vanish manager says
            // this sender may not target gets the same reply key as an offline player, and no ban
            // is written for them.
            Player target = org.bukkit.Bukkit.getPlayer(args[0]);
            if (target != null && me.cydarix.jettunified.modules.vanish.VanishManager.getInstance() != null
                    && !me.cydarix.jettunified.modules.vanish.VanishManager.getInstance().isTargetable(sender, target)) {
                module.sendMessage(sender, "ban-player-offline");
                return true;
            }
            // Offline targets keep the name exactly as typed, and the UUID comes from
            // getOfflinePlayer for that name.
            String name = target != null ? target.getName() : args[0];
            UUID uuid = target != null ? target.getUniqueId() : Bukkit.getOfflinePlayer(args[0]).getUniqueId();
            // Everything after the name becomes the reason: args ["Steve","griefing","spawn"]
            // gives "griefing spawn". With only a name, the configured default reason is used.
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                    : module.getMessage("ban-default-reason");

            // An expiry of -1L stores a permanent ban. The staff field is the sender's name, which
            // is the console's name when run from the console.
            module.addBan(uuid, name, reason, -1L, sender.getName());
            if (target != null) {
                // Only an online target is kicked, with the disconnect screen built from the same
                // reason, the current time and the -1L expiry. The log line is written only in
                // this case.
                target.kick(module.buildBanDisconnect(target, reason, sender.getName(), System.currentTimeMillis(), -1L));
                Bukkit.getLogger().info("Banned " + name + ": " + reason + " (by " + sender.getName() + ")");
            }

            // The success reply is sent whether or not the target was online.
            module.sendMessage(sender, "ban-success", Map.of("player", name, "reason", reason));
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // Only the first argument completes; later words are free text for the reason.
            if (args.length == 1) return completeOnlinePlayers(sender, args[0]);
            return Collections.emptyList();
        }

        /**
         * Builds the list of online names and filters it by the typed prefix. When the sender is a
         * player and a vanish manager exists, names that player cannot see are left out. Console
         * senders get every online player.
         */
        private List<String> completeOnlinePlayers(CommandSender sender, String current) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (vm != null && sender instanceof Player viewer && !vm.canSee(viewer, p)) continue;
                names.add(p.getName());
            }
            List<String> matches = new ArrayList<>();
            // StringUtil.copyPartialMatches keeps the entries that start with current, ignoring
            // case: "st" keeps "Steve" and "Stan" but not "Ast".
            org.bukkit.util.StringUtil.copyPartialMatches(current, names, matches);
            return matches;
        }
    }

    // ── Tempban ──
    public static class TempbanCommand extends ModerationCommand {
        /**
         * These values are only completion hints for the second argument. parseDuration decides
         * what is actually accepted.
         */
        private static final List<String> TIME_SUGGESTIONS = List.of("30m", "1h", "6h", "12h", "1d", "3d", "7d", "30d");
        public TempbanCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "tempban"); }
        @Override public String getPermission() { return "jettunified.tempban"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isTempbanEnabled()) return true;
            // Both a player and a duration are required, so a reason is optional but a length is
            // not.
            if (args.length < 2) { module.sendMessage(sender, "tempban-usage"); return true; }

            Player target = org.bukkit.Bukkit.getPlayer(args[0]);
            if (target != null && me.cydarix.jettunified.modules.vanish.VanishManager.getInstance() != null
                    && !me.cydarix.jettunified.modules.vanish.VanishManager.getInstance().isTargetable(sender, target)) {
                module.sendMessage(sender, "ban-player-offline");
                return true;
            }
            String name = target != null ? target.getName() : args[0];
            UUID uuid = target != null ? target.getUniqueId() : Bukkit.getOfflinePlayer(args[0]).getUniqueId();
            // A parsed length of zero or less is rejected before anything is stored.
            long duration = module.parseDuration(args[1]);
            if (duration <= 0L) { module.sendMessage(sender, "<red>Invalid duration. Use formats like 30s, 5m, 2h, 7d, 1mo, 1y.</red>"); return true; }
            // The reason starts at the third argument, because the second is the duration.
            String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                    : module.getMessage("ban-default-reason");

            // The expiry is an absolute timestamp in the same unit as currentTimeMillis. For
            // example, if now is 1,000,000 and the parsed length is 3,600,000, then expiresAt is
            // 4,600,000.
            long expiresAt = System.currentTimeMillis() + duration;
            module.addBan(uuid, name, reason, expiresAt, sender.getName());
            if (target != null) {
                // The ban time passed here is read again from the clock, so it can differ from the
                // now used for expiresAt by a few milliseconds.
                target.kick(module.buildBanDisconnect(target, reason, sender.getName(), System.currentTimeMillis(), expiresAt));
                Bukkit.getLogger().info("Temporarily banned " + name + " for " + args[1] + ": " + reason + " (by " + sender.getName() + ")");
            }

            // The duration placeholder shows the argument as typed, such as "7d", not the parsed
            // number.
            module.sendMessage(sender, "tempban-success", Map.of("player", name, "duration", args[1]));
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) return completeOnlinePlayers(sender, args[0]);
            if (args.length == 2) {
                List<String> matches = new ArrayList<>();
                org.bukkit.util.StringUtil.copyPartialMatches(args[1], TIME_SUGGESTIONS, matches);
                return matches;
            }
            return Collections.emptyList();
        }

        private List<String> completeOnlinePlayers(CommandSender sender, String current) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (vm != null && sender instanceof Player viewer && !vm.canSee(viewer, p)) continue;
                names.add(p.getName());
            }
            List<String> matches = new ArrayList<>();
            org.bukkit.util.StringUtil.copyPartialMatches(current, names, matches);
            return matches;
        }
    }

    // ── Unban ──
    public static class UnbanCommand extends ModerationCommand {
        public UnbanCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "unban"); }
        @Override public String getPermission() { return "jettunified.unban"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isUnbanEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "unban-usage"); return true; }

            // The UUID comes from the typed name alone. No lookup of an existing ban is made, so
            // the success reply is sent whether or not the player was banned.
            UUID uuid = Bukkit.getOfflinePlayer(args[0]).getUniqueId();
            module.removeBan(uuid);
            module.sendMessage(sender, "unban-success", Map.of("player", args[0]));
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // The module's banned names are returned as they are, without filtering by the typed
            // prefix.
            if (args.length == 1) return module.getBannedNames();
            return Collections.emptyList();
        }
    }

    // ── Untempban ──
    public static class UnTempbanCommand extends ModerationCommand {
        public UnTempbanCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "untempban"); }
        @Override public String getPermission() { return "jettunified.untempban"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isUntempbanEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "untempban-usage"); return true; }

            // Removal is keyed by the typed name. The boolean result picks between the success and
            // not-found replies.
            boolean removed = module.removeTemporaryBan(args[0]);
            if (removed) {
                module.sendMessage(sender, "untempban-success", Map.of("player", args[0]));
            } else {
                module.sendMessage(sender, "untempban-not-found", Map.of("player", args[0]));
            }
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) return module.getTemporaryBanNames();
            return Collections.emptyList();
        }
    }

    // ── Mute ──
    public static class MuteCommand extends ModerationCommand {
        /**
         * These are completion hints for the optional second argument only.
         */
        private static final List<String> TIME_SUGGESTIONS = List.of("30m", "1h", "6h", "12h", "1d", "3d", "7d", "30d");
        public MuteCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "mute"); }
        @Override public String getPermission() { return "jettunified.mute"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isMuteEnabled()) return true;
            // Only a name is required; both the duration and the reason are optional.
            if (args.length < 1) { module.sendMessage(sender, "mute-usage"); return true; }

            Player target = org.bukkit.Bukkit.getPlayer(args[0]);
            if (target != null && me.cydarix.jettunified.modules.vanish.VanishManager.getInstance() != null
                    && !me.cydarix.jettunified.modules.vanish.VanishManager.getInstance().isTargetable(sender, target)) {
                module.sendMessage(sender, "ban-player-offline");
                return true;
            }
            String name = target != null ? target.getName() : args[0];
            UUID uuid = target != null ? target.getUniqueId() : Bukkit.getOfflinePlayer(args[0]).getUniqueId();

            // -1L stays in place unless a duration is recognised, and it is stored as a permanent
            // mute.
            long expiresAt = -1L;
            String reason;
            // The second word counts as a duration only when it matches isDuration. "/mute Steve
            // 2h spam" gives a 2h mute with reason "spam", while "/mute Steve spam now" gives a
            // permanent mute with reason "spam now".
            if (args.length > 1 && isDuration(args[1])) {
                long parsed = module.parseDuration(args[1]);
                // A word can pass the pattern check and still be refused here if parseDuration
                // returns zero or less.
                if (parsed <= 0L) { module.sendMessage(sender, "<red>Invalid duration. Use formats like 30s, 5m, 2h, 7d, 1mo, 1y.</red>"); return true; }
                expiresAt = System.currentTimeMillis() + parsed;
                reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : module.getMessage("mute-default-reason");
            } else {
                reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : module.getMessage("mute-default-reason");
            }

            module.addMute(uuid, name, reason, expiresAt, sender.getName());
            // Any positive expiresAt marks the mute as temporary, so the reply shows the remaining
            // time, which formatDuration works out from the absolute expiry.
            if (expiresAt > 0L) {
                module.sendMessage(sender, "mute-success-temporary", Map.of("player", name, "remaining", module.formatDuration(expiresAt)));
            } else {
                module.sendMessage(sender, "mute-success", Map.of("player", name));
            }
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) return completeOnlinePlayers(sender, args[0]);
            if (args.length == 2) {
                List<String> matches = new ArrayList<>();
                org.bukkit.util.StringUtil.copyPartialMatches(args[1], TIME_SUGGESTIONS, matches);
                return matches;
            }
            return Collections.emptyList();
        }

        /**
         * Case-insensitive whole-string match of one or more number-and-unit pairs: "30m", "1h30m"
         * and "2MO" match, while "h", "1.5h" and "10" do not. For "1mo", the pattern first tries
         * the unit m, fails on "o", then backtracks to mo.
         */
        private boolean isDuration(String value) {
            return value != null && value.matches("(?i)(?:\\d+(?:s|m|h|d|mo|y))+");
        }

        private List<String> completeOnlinePlayers(CommandSender sender, String current) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (vm != null && sender instanceof Player viewer && !vm.canSee(viewer, p)) continue;
                names.add(p.getName());
            }
            List<String> matches = new ArrayList<>();
            org.bukkit.util.StringUtil.copyPartialMatches(current, names, matches);
            return matches;
        }
    }

    // ── Unmute ──
    public static class UnmuteCommand extends ModerationCommand {
        public UnmuteCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "unmute"); }
        @Override public String getPermission() { return "jettunified.unmute"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            // Unmute is gated on the same flag as mute, not on a separate unmute flag.
            if (!module.isMuteEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "unmute-usage"); return true; }

            UUID uuid = Bukkit.getOfflinePlayer(args[0]).getUniqueId();
            // The record is looked up first so that a player with no mute gets the not-found reply
            // and removeMute is never called for them.
            ModerationModule.MuteRecord record = module.getMuteRecord(uuid);
            if (record == null) { module.sendMessage(sender, "unmute-not-found", Map.of("player", args[0])); return true; }
            module.removeMute(uuid);
            module.sendMessage(sender, "unmute-success", Map.of("player", args[0]));
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) return module.getMutedNames();
            return Collections.emptyList();
        }
    }

    // ── Muteinfo ──
    public static class MuteInfoCommand extends ModerationCommand {
        public MuteInfoCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "muteinfo"); }
        @Override public String getPermission() { return "jettunified.muteinfo"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isMuteEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "muteinfo-usage"); return true; }

            // The UUID is derived from the typed name, so the lookup works the same for online and
            // offline players.
            UUID uuid = Bukkit.getOfflinePlayer(args[0]).getUniqueId();
            ModerationModule.MuteRecord record = module.getMuteRecord(uuid);
            if (record == null) { module.sendMessage(sender, "muteinfo-not-muted", Map.of("player", args[0])); return true; }
            // Blank or null stored fields are replaced for display: the default mute reason,
            // "Console" for the staff, and the permanent label instead of a remaining time when
            // the record is permanent.
            module.sendMessage(sender, "muteinfo-info", Map.of(
                    "player", args[0],
                    "reason", record.getReason() == null || record.getReason().isBlank() ? module.getMessage("mute-default-reason") : record.getReason(),
                    "staff", record.getStaff() == null || record.getStaff().isBlank() ? "Console" : record.getStaff(),
                    "remaining", record.isPermanent() ? module.getMessage("duration-permanent") : module.formatDuration(record.getExpiresAt())
            ));
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) return module.getMutedNames();
            return Collections.emptyList();
        }
    }

    // ── Ban IP ──
    public static class BanipCommand extends ModerationCommand {
        private static final List<String> TIME_SUGGESTIONS = List.of("30m", "1h", "6h", "12h", "1d", "3d", "7d", "30d");
        /**
         * Registered as "ban-ip", while the permission node and message keys use "banip".
         */
        public BanipCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "ban-ip"); }
        @Override public String getPermission() { return "jettunified.banip"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isBanipEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "banip-usage"); return true; }

            // The typed argument is the fallback ban value, so a typed address is used as it
            // stands when no online or last-known address replaces it.
            String targetValue = args[0];
            Player target = org.bukkit.Bukkit.getPlayer(args[0]);
            if (target != null && me.cydarix.jettunified.modules.vanish.VanishManager.getInstance() != null
                    && !me.cydarix.jettunified.modules.vanish.VanishManager.getInstance().isTargetable(sender, target)) {
                module.sendMessage(sender, "ban-player-offline");
                return true;
            }
            // Resolution order: an online target's current connection address comes first, then
            // the last IP the module has stored for an offline UUID. An online target whose
            // address is null keeps the typed value.
            if (target != null && target.getAddress() != null) {
                // The socket address is reduced to its bare host string, with no port.
                targetValue = target.getAddress().getAddress().getHostAddress();
            } else if (target == null) {
                UUID offlineUuid = Bukkit.getOfflinePlayer(args[0]).getUniqueId();
                String lastIp = module.getLastKnownIp(offlineUuid);
                if (lastIp != null && !lastIp.isBlank()) {
                    targetValue = lastIp;
                }
            }

            // The reason defaults to the IP-ban default message and is overwritten only when words
            // are supplied for it.
            String reason = module.getMessage("banip-default-reason");
            long expiresAt = -1L;
            // If the second word matches isDuration, it sets the expiry and the reason starts at
            // the third word. Otherwise every word from the second on is the reason. "/ban-ip
            // Steve 1d alt" bans for a day with reason "alt", and "/ban-ip Steve alt abuse" bans
            // permanently with reason "alt abuse".
            if (args.length >= 2 && isDuration(args[1])) {
                long parsed = module.parseDuration(args[1]);
                if (parsed <= 0L) { module.sendMessage(sender, "<red>Invalid duration. Use formats like 30s, 5m, 2h, 7d, 1mo, 1y.</red>"); return true; }
                expiresAt = System.currentTimeMillis() + parsed;
                if (args.length >= 3) {
                    reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                }
            } else if (args.length >= 2) {
                reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            }

            // The module receives the resolved address, the name as typed, and a UUID only when
            // the target is online (null otherwise).
            module.addIpBan(targetValue, args[0], target != null ? target.getUniqueId() : null, reason, expiresAt, sender.getName());
            if (target != null) {
                // The online target is kicked with the address-specific disconnect screen before
                // the success reply goes out.
                target.kick(module.buildIpBanDisconnect(target, targetValue, reason, sender.getName(), System.currentTimeMillis(), expiresAt));
                Bukkit.getLogger().info("IP-banned " + args[0] + " (" + targetValue + "): " + reason + " (by " + sender.getName() + ")");
            }

            // The reply shows the address that was banned, not the typed name.
            module.sendMessage(sender, "banip-success", Map.of("ip", targetValue));
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) return completeOnlinePlayers(sender, args[0]);
            if (args.length == 2) {
                List<String> matches = new ArrayList<>();
                org.bukkit.util.StringUtil.copyPartialMatches(args[1], TIME_SUGGESTIONS, matches);
                return matches;
            }
            return Collections.emptyList();
        }

        private List<String> completeOnlinePlayers(CommandSender sender, String current) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (vm != null && sender instanceof Player viewer && !vm.canSee(viewer, p)) continue;
                names.add(p.getName());
            }
            List<String> matches = new ArrayList<>();
            org.bukkit.util.StringUtil.copyPartialMatches(current, names, matches);
            return matches;
        }

        /**
         * Same pattern as MuteCommand.isDuration: one or more digit runs each followed by s, m, h,
         * d, mo or y, ignoring case.
         */
        private boolean isDuration(String value) {
            return value != null && value.matches("(?i)(?:\\d+(?:s|m|h|d|mo|y))+");
        }
    }

    // ── Kick ──
    public static class KickCommand extends ModerationCommand {
        public KickCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "kick"); }
        @Override public String getPermission() { return "jettunified.kick"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isKickEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "kick-usage"); return true; }

            Player target = org.bukkit.Bukkit.getPlayer(args[0]);
            if (target != null && me.cydarix.jettunified.modules.vanish.VanishManager.getInstance() != null
                    && !me.cydarix.jettunified.modules.vanish.VanishManager.getInstance().isTargetable(sender, target)) {
                // A hidden target the sender may not act on is treated as absent, so the sender
                // gets the offline reply.
                target = null;
            }
            if (target != null && target.isOnline()) {
                // Kicking yourself is refused by comparing UUIDs, which only applies when the
                // sender is a player.
                if (sender instanceof Player p && p.getUniqueId().equals(target.getUniqueId())) {
                    module.sendMessage(sender, "kick-self");
                    return true;
                }
                // Angle brackets are removed from a typed reason so that it cannot add MiniMessage
                // tags when the kick message is deserialized: "<red>bye" becomes "redbye". The
                // configured default reason is used unchanged.
                String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)).replaceAll("[<>]", "") : module.getMessage("kick-reason-default");
                Bukkit.getLogger().info("Kicked " + target.getName() + ": " + reason + " (by " + sender.getName() + ")");
                // Placeholders are replaced in the raw template before MiniMessage parses it, so
                // the reason and staff name become part of the parsed markup.
                String kickMsg = module.getMessage("kick-disconnect")
                        .replace("{reason}", reason)
                        .replace("{staff}", sender.getName());
                target.kick(MiniMessage.miniMessage().deserialize(kickMsg));
                module.sendMessage(sender, "kick-success", Map.of("player", target.getName(), "reason", reason));
            } else {
                module.sendMessage(sender, "kick-player-offline");
            }
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) return completeOnlinePlayers(sender, args[0]);
            return Collections.emptyList();
        }

        private List<String> completeOnlinePlayers(CommandSender sender, String current) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (vm != null && sender instanceof Player viewer && !vm.canSee(viewer, p)) continue;
                names.add(p.getName());
            }
            List<String> matches = new ArrayList<>();
            org.bukkit.util.StringUtil.copyPartialMatches(current, names, matches);
            return matches;
        }
    }

    // ── Unban IP ──
    public static class UnbanipCommand extends ModerationCommand {
        public UnbanipCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "unbanip"); }
        @Override public String getPermission() { return "jettunified.unbanip"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isUnbanipEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "unbanip-usage"); return true; }

            // The argument is handed to the module as a player name. The boolean result chooses
            // between the success and not-found replies.
            boolean removed = module.removeIpBanByPlayerName(args[0]);
            if (removed) {
                module.sendMessage(sender, "unbanip-success", Map.of("ip", args[0]));
            } else {
                module.sendMessage(sender, "unbanip-not-found", Map.of("player", args[0]));
            }
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // Suggestions come from the module and are not narrowed by the typed prefix.
            if (args.length == 1) return module.getUnbanipSuggestions();
            return Collections.emptyList();
        }
    }

    // ── Banlist ──
    public static class BanlistCommand extends ModerationCommand {
        public BanlistCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "banlist"); }
        @Override public String getPermission() { return "jettunified.banlist"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isBanlistEnabled()) return true;
            // Prints three sections in fixed order (permanent bans, temporary bans, banned
            // addresses), each under its own header message. An empty section still prints its
            // header.
            module.sendMessage(sender, "banlist-header");
            module.sendMessage(sender, "banlist-permanent");
            // Each entry is inserted into a gray MiniMessage line before parsing, so the stored
            // text is read as markup.
            for (String name : module.getPermanentBanNames()) sender.sendMessage(MiniMessage.miniMessage().deserialize("<gray>- " + name + "</gray>"));
            module.sendMessage(sender, "banlist-temporary");
            for (String name : module.getTemporaryBanNames()) sender.sendMessage(MiniMessage.miniMessage().deserialize("<gray>- " + name + "</gray>"));
            module.sendMessage(sender, "banlist-ip");
            for (String ip : module.getBannedIps()) sender.sendMessage(MiniMessage.miniMessage().deserialize("<gray>- " + ip + "</gray>"));
            return true;
        }
    }

    // ── SetJail ──
    public static class SetJailCommand extends ModerationCommand {
        public SetJailCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "setjail"); }
        @Override public String getPermission() { return "jettunified.setjail"; }
        /**
         * The sender must be a player, because execute casts it to Player to read the current
         * position.
         */
        @Override protected boolean requiresPlayer() { return true; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isSetjailEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "setjail-usage"); return true; }
            Player player = (Player) sender;
            // The jail point is taken from the sender's current world name, x/y/z coordinates, yaw
            // and pitch under the given name.
            module.addJail(args[0], new ModerationModule.JailLocation(
                    player.getWorld().getName(), player.getLocation().getX(), player.getLocation().getY(), player.getLocation().getZ(),
                    player.getLocation().getYaw(), player.getLocation().getPitch()
            ));
            module.sendMessage(sender, "setjail-success", Map.of("name", args[0]));
            return true;
        }
    }

    // ── Jail ──
    private static void sendJailNotFound(CommandSender sender, ModerationModule module, String jailName) {
        // Falls back to the built-in text when the key is missing and also when it is configured
        // as blank. Both the {jail} and <jail> placeholder styles are replaced with the jail name.
        String raw = module.getMessages().getString("jail-not-found", "<red>✖ <white>No jail with that name exists.</white></red>");
        if (raw == null || raw.isBlank()) {
            raw = "<red>✖ <white>No jail with that name exists.</white></red>";
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize(
            raw.replace("{jail}", jailName).replace("<jail>", jailName)
        ));
    }

    public static class JailCommand extends ModerationCommand {
        /**
         * Completion hints for the optional third argument, the jail length.
         */
        private static final List<String> TIME_SUGGESTIONS = List.of("10m", "30m", "1h", "6h", "12h", "1d", "7d", "30d");
        public JailCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "jail"); }
        @Override public String getPermission() { return "jettunified.jail"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isJailEnabled()) return true;
            // A player and a jail name are both required. The length and reason are optional.
            if (args.length < 2) { module.sendMessage(sender, "jail-usage"); return true; }

            Player target = org.bukkit.Bukkit.getPlayer(args[0]);
            if (target != null && me.cydarix.jettunified.modules.vanish.VanishManager.getInstance() != null
                    && !me.cydarix.jettunified.modules.vanish.VanishManager.getInstance().isTargetable(sender, target)) {
                // A hidden target the sender may not act on is handled through the offline path
                // below.
                target = null;
            }
            String jailName = args[1];
            // The reason starts at the fourth argument, so a custom reason can only be given
            // together with a length.
            String reason = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : module.getMessage("jail-default-reason");
            long expiresAt = -1L;
            // Any third argument is parsed as a length without a pattern check, and a result of
            // zero or less is refused before the jail is applied.
            if (args.length > 2) {
                long parsed = module.parseDuration(args[2]);
                if (parsed <= 0L) { module.sendMessage(sender, "<red>Invalid duration. Use formats like 30s, 5m, 2h, 7d, 1mo, 1y.</red>"); return true; }
                expiresAt = System.currentTimeMillis() + parsed;
            }

            // jailPlayer returning false is reported as an unknown jail name, and nothing else
            // runs. On success, the online player is teleported and then shown their jail details.
            if (target != null) {
                if (!module.jailPlayer(target.getUniqueId(), target.getName(), jailName, reason, expiresAt, sender.getName())) {
                    sendJailNotFound(sender, module, jailName);
                    return true;
                }
                module.teleportToJail(target);
                module.sendMessage(target, "jailtime-info", Map.of(
                        "reason", reason,
                        "jail", jailName,
                        "staff", sender.getName(),
                        "remaining", module.formatDuration(expiresAt),
                        "release", expiresAt > 0L ? module.formatDuration(expiresAt) : module.getMessage("duration-permanent")
                ));
            } else {
                // Offline targets are jailed by the UUID for the typed name and are not teleported
                // here.
                if (!module.jailPlayer(Bukkit.getOfflinePlayer(args[0]).getUniqueId(), args[0], jailName, reason, expiresAt, sender.getName())) {
                    sendJailNotFound(sender, module, jailName);
                    return true;
                }
            }
            // The success reply uses the name as typed in both paths.
            module.sendMessage(sender, "jail-success", Map.of("player", args[0]));
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) return completeOnlinePlayers(sender, args[0]);
            // The second argument lists the module's jail names without filtering by the typed
            // prefix.
            if (args.length == 2) return module.getJailNames();
            if (args.length == 3) {
                List<String> matches = new ArrayList<>();
                org.bukkit.util.StringUtil.copyPartialMatches(args[2], TIME_SUGGESTIONS, matches);
                return matches;
            }
            return Collections.emptyList();
        }

        private List<String> completeOnlinePlayers(CommandSender sender, String current) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (vm != null && sender instanceof Player viewer && !vm.canSee(viewer, p)) continue;
                names.add(p.getName());
            }
            List<String> matches = new ArrayList<>();
            org.bukkit.util.StringUtil.copyPartialMatches(current, names, matches);
            return matches;
        }
    }

    // ── UnJail ──
    public static class UnjailCommand extends ModerationCommand {
        public UnjailCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "unjail"); }
        @Override public String getPermission() { return "jettunified.unjail"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isUnjailEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "unjail-usage"); return true; }

            Player target = org.bukkit.Bukkit.getPlayer(args[0]);
            if (target != null && me.cydarix.jettunified.modules.vanish.VanishManager.getInstance() != null
                    && !me.cydarix.jettunified.modules.vanish.VanishManager.getInstance().isTargetable(sender, target)) {
                target = null;
            }
            // A hidden online player the sender may not act on is still looked up, through the
            // offline UUID for the typed name.
            UUID uuid = target != null ? target.getUniqueId() : Bukkit.getOfflinePlayer(args[0]).getUniqueId();
            // Unjailing someone who is not jailed stops early with the not-jailed reply.
            if (!module.isJailed(uuid)) { module.sendMessage(sender, "jailtime-not-jailed"); return true; }
            // For offline targets, the stored return location is read before unjailPlayer is
            // called and handed to addPendingUnjailNotice afterwards. Online targets skip both
            // steps.
            ModerationModule.ReturnLocation returnLocation = null;
            if (target == null) {
                ModerationModule.JailRecord record = module.getJailRecord(uuid);
                if (record != null) returnLocation = record.getReturnLocation();
            }
            module.unjailPlayer(uuid);
            if (target == null) {
                module.addPendingUnjailNotice(uuid, returnLocation);
            }
            module.sendMessage(sender, "unjail-success", Map.of("player", args[0]));
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) return module.getJailedPlayerNames();
            return Collections.emptyList();
        }
    }

    // ── DelJail ──
    public static class DelJailCommand extends ModerationCommand {
        public DelJailCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "deljail"); }
        @Override public String getPermission() { return "jettunified.deljail"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isDeljailEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "deljail-usage"); return true; }
            // Removes the named jail and sends no reply in either case.
            module.removeJail(args[0]);
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) return module.getJailNames();
            return Collections.emptyList();
        }
    }

    // ── Jails ──
    public static class JailsCommand extends ModerationCommand {
        public JailsCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "jails"); }
        @Override public String getPermission() { return "jettunified.jails"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isJailsEnabled()) return true;
            // An empty list sends only the empty message. Otherwise a header is followed by one
            // gray line per jail name.
            List<String> names = module.getJailNames();
            if (names.isEmpty()) {
                module.sendMessage(sender, "jails-empty");
                return true;
            }
            module.sendMessage(sender, "jails-header");
            for (String name : names) {
                sender.sendMessage(MiniMessage.miniMessage().deserialize("<gray>- " + name + "</gray>"));
            }
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // No arguments are taken, so nothing is ever suggested.
            return Collections.emptyList();
        }
    }

    // ── Kill ──
    public static class KillCommand extends ModerationCommand {
        public KillCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "kill"); }
        @Override public String getPermission() { return "jettunified.kill"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isKillEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "kill-usage"); return true; }

            Player target = org.bukkit.Bukkit.getPlayer(args[0]);
            if (target != null && me.cydarix.jettunified.modules.vanish.VanishManager.getInstance() != null
                    && !me.cydarix.jettunified.modules.vanish.VanishManager.getInstance().isTargetable(sender, target)) {
                target = null;
            }
            if (target != null) {
                // The large damage amount is meant to exceed any normal health pool. A player
                // sender is passed as the damage source, and the console passes null. No reply is
                // sent when no target is found.
                target.damage(1000.0, sender instanceof Player p ? p : null);
                module.sendMessage(sender, "kill-success", Map.of("player", target.getName()));
            }
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) return completeOnlinePlayers(sender, args[0]);
            return Collections.emptyList();
        }

        private List<String> completeOnlinePlayers(CommandSender sender, String current) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (vm != null && sender instanceof Player viewer && !vm.canSee(viewer, p)) continue;
                names.add(p.getName());
            }
            List<String> matches = new ArrayList<>();
            org.bukkit.util.StringUtil.copyPartialMatches(current, names, matches);
            return matches;
        }
    }

    // ── KillAll ──
    public static class KillAllCommand extends ModerationCommand {
        /**
         * Completion hints for the mode argument, matched against the switch in execute.
         */
        private static final List<String> TYPES = List.of("hostile", "passive", "xp", "dropped", "all");
        public KillAllCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "killall"); }
        @Override public String getPermission() { return "jettunified.killall"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isKillallEnabled()) return true;
            // With no argument, the mode is "all". The mode is lower-cased with the root locale so
            // that matching does not depend on the server's language setting.
            String mode = args.length > 0 ? args[0].toLowerCase(java.util.Locale.ROOT) : "all";
            int count = 0;
            for (org.bukkit.World world : Bukkit.getWorlds()) {
                for (org.bukkit.entity.Entity entity : world.getEntities()) {
                    // Players are never removed. Armor stands, item frames, paintings and
                    // villagers are also skipped in every mode, including "all".
                    if (entity instanceof Player) continue;
                    if (entity instanceof org.bukkit.entity.ArmorStand
                            || entity instanceof org.bukkit.entity.ItemFrame
                            || entity instanceof org.bukkit.entity.Painting
                            || entity instanceof org.bukkit.entity.Villager) continue;
                    // Each mode tests one entity type, "all" accepts every remaining entity, and
                    // an unrecognised mode matches nothing.
                    boolean shouldRemove = switch (mode) {
                        case "hostile" -> entity instanceof org.bukkit.entity.Monster;
                        case "passive" -> entity instanceof org.bukkit.entity.Animals;
                        case "xp" -> entity instanceof org.bukkit.entity.ExperienceOrb;
                        case "dropped" -> entity instanceof org.bukkit.entity.Item;
                        case "all" -> true;
                        default -> false;
                    };
                    if (shouldRemove) {
                        // Living entities are killed by setting their health to zero, while other
                        // entities such as items and experience orbs are removed directly. Both
                        // cases add one to the count.
                        if (entity instanceof org.bukkit.entity.LivingEntity living) {
                            living.setHealth(0.0D);
                        } else {
                            entity.remove();
                        }
                        count++;
                    }
                }
            }
            // Maps the mode to the label shown in the reply, with any other value shown as "all".
            String type = switch (mode) {
                case "hostile" -> "hostile";
                case "passive" -> "passive";
                case "xp" -> "xp";
                case "dropped" -> "dropped";
                default -> "all";
            };
            module.sendMessage(sender, "killall-success", Map.of("count", String.valueOf(count), "type", type));
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) {
                List<String> matches = new ArrayList<>();
                org.bukkit.util.StringUtil.copyPartialMatches(args[0], TYPES, matches);
                return matches;
            }
            return Collections.emptyList();
        }
    }

    // ── Sudo ──
    public static class SudoCommand extends ModerationCommand {
        public SudoCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "sudo"); }
        @Override public String getPermission() { return "jettunified.sudo"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isSudoEnabled()) return true;
            // The target name and at least one word of the command are both required.
            if (args.length < 2) { module.sendMessage(sender, "sudo-usage"); return true; }

            Player target = org.bukkit.Bukkit.getPlayer(args[0]);
            if (target != null && me.cydarix.jettunified.modules.vanish.VanishManager.getInstance() != null
                    && !me.cydarix.jettunified.modules.vanish.VanishManager.getInstance().isTargetable(sender, target)) {
                target = null;
            }
            if (target != null) {
                // The remaining words form the command line, and a leading slash is stripped just
                // before it is run.
                String command = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                // The target's operator status is captured now, before the task is scheduled, so
                // the restore step compares against the state at the moment of the call.
                boolean wasOp = target.isOp();
                // The lambda needs an effectively final reference, and target may have been
                // reassigned above.
                Player finalTarget = target;
                // The command runs in a scheduler task on the server thread. The success reply
                // below is sent straight away, before that task has run, so it does not confirm
                // that the command worked.
                Bukkit.getScheduler().runTask(getPlugin(), () -> {
                    // The target may have left between scheduling and running, in which case
                    // nothing happens.
                    if (!finalTarget.isOnline()) {
                        return;
                    }
                    // Temporary operator status is granted only when the target was not already an
                    // operator and the sender is one. A target who was already an operator is left
                    // unchanged.
                    boolean grantOp = !wasOp && sender.isOp();
                    if (grantOp) {
                        finalTarget.setOp(true);
                    }
                    // The finally block removes the granted status even if performCommand throws.
                    try {
                        finalTarget.performCommand(command.startsWith("/") ? command.substring(1) : command);
                    } finally {
                        if (grantOp) {
                            finalTarget.setOp(false);
                        }
                    }
                });
                module.sendMessage(sender, "sudo-success", Map.of("player", target.getName()));
            }
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) return completeOnlinePlayers(sender, args[0]);
            return Collections.emptyList();
        }

        private List<String> completeOnlinePlayers(CommandSender sender, String current) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (vm != null && sender instanceof Player viewer && !vm.canSee(viewer, p)) continue;
                names.add(p.getName());
            }
            List<String> matches = new ArrayList<>();
            org.bukkit.util.StringUtil.copyPartialMatches(current, names, matches);
            return matches;
        }
    }

    // ── Socialspy ──
    public static class SocialSpyCommand extends ModerationCommand {
        public SocialSpyCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "socialspy"); }
        @Override public String getPermission() { return "jettunified.socialspy"; }
        @Override protected boolean requiresPlayer() { return true; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isSocialspyEnabled()) return true;
            Player player = (Player) sender;
            // Toggles first and then reads the new state, so the reply always matches the state
            // after the toggle.
            module.toggleSocialSpy(player.getUniqueId());
            if (module.isSocialSpyEnabled(player.getUniqueId())) {
                module.sendMessage(sender, "socialspy-enabled");
            } else {
                module.sendMessage(sender, "socialspy-disabled");
            }
            return true;
        }
    }

    // ── JailTime ──
    public static class JailTimeCommand extends ModerationCommand {
        public JailTimeCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "jailtime"); }
        /**
         * Returns no permission node, unlike every other command in this file.
         */
        @Override public String getPermission() { return null; }
        @Override protected boolean requiresPlayer() { return true; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            Player player = (Player) sender;
            // Reads the record for the sender's own UUID; no other player can be queried.
            ModerationModule.JailRecord record = module.getJailRecord(player.getUniqueId());
            if (record == null) { module.sendMessage(sender, "jailtime-not-jailed"); return true; }
            // Reason, jail and staff are passed through as stored, without the blank fallbacks
            // that muteinfo uses.
            module.sendMessage(sender, "jailtime-info", Map.of(
                    "reason", record.getReason(),
                    "jail", record.getJailName(),
                    "staff", record.getStaff(),
                    "remaining", module.formatDuration(record.getExpiresAt()),
                    "release", record.getExpiresAt() > 0L ? module.formatDuration(record.getExpiresAt()) : module.getMessage("duration-permanent")
            ));
            return true;
        }
    }

    // ── Warn ──
    public static class WarnCommand extends ModerationCommand {
        public WarnCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "warn"); }
        @Override public String getPermission() { return "jettunified.warn"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isWarnEnabled()) return true;
            // A reason is mandatory, so the name alone is rejected.
            if (args.length < 2) { module.sendMessage(sender, "warn-usage"); return true; }

            Player target = org.bukkit.Bukkit.getPlayer(args[0]);
            if (target != null && me.cydarix.jettunified.modules.vanish.VanishManager.getInstance() != null
                    && !me.cydarix.jettunified.modules.vanish.VanishManager.getInstance().isTargetable(sender, target)) {
                target = null;
            }
            UUID uuid;
            String name;
            if (target != null) {
                uuid = target.getUniqueId();
                name = target.getName();
            } else {
                org.bukkit.OfflinePlayer offline = Bukkit.getOfflinePlayer(args[0]);
                // An offline name that has never joined the server is refused, so no warning is
                // stored under a UUID no one has played as.
                if (!offline.hasPlayedBefore()) {
                    module.sendMessage(sender, "warn-player-not-found");
                    return true;
                }
                uuid = offline.getUniqueId();
                // The stored name of the offline player is preferred, and the typed text is used
                // only when that name is null.
                name = offline.getName() != null ? offline.getName() : args[0];
            }
            // Whitespace-only reasons are rejected after trimming and are answered with the usage
            // message again.
            String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
            if (reason.isBlank()) {
                module.sendMessage(sender, "warn-usage");
                return true;
            }

            module.addWarning(uuid, reason, sender.getName());
            // The count is read after addWarning, so it includes the warning just added.
            int total = module.getWarnings(uuid).size();
            module.sendMessage(sender, "warn-success", Map.of("player", name, "reason", reason, "count", String.valueOf(total)));
            // The warned player is told only when online. Offline players receive nothing now.
            if (target != null && target.isOnline()) {
                module.sendMessage(target, "warn-target", Map.of("reason", reason, "staff", sender.getName()));
            }
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) {
                me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
                List<String> names = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (vm != null && sender instanceof Player viewer && !vm.canSee(viewer, p)) continue;
                    names.add(p.getName());
                }
                List<String> matches = new ArrayList<>();
                org.bukkit.util.StringUtil.copyPartialMatches(args[0], names, matches);
                return matches;
            }
            return Collections.emptyList();
        }
    }

    // ── Warncount ──
    public static class WarnCountCommand extends ModerationCommand {
        /**
         * Upper bound on rows printed for "warncount all".
         */
        private static final int MAX_LISTED = 15;
        public WarnCountCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "warncount"); }
        @Override public String getPermission() { return "jettunified.warncount"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isWarnEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "warncount-usage"); return true; }

            // "all" is checked before any name lookup, ignoring case, so a player named "all"
            // cannot be queried by name.
            if (args[0].equalsIgnoreCase("all")) {
                Map<UUID, List<ModerationModule.WarnRecord>> warned = module.getWarnedPlayers();
                if (warned.isEmpty()) {
                    module.sendMessage(sender, "warncount-empty");
                    return true;
                }
                module.sendMessage(sender, "warncount-header");
                // The map entries are copied into a list and sorted by warning count, highest
                // first. Ties keep the map's iteration order.
                java.util.List<Map.Entry<UUID, List<ModerationModule.WarnRecord>>> entries = new java.util.ArrayList<>(warned.entrySet());
                entries.sort((left, right) -> Integer.compare(right.getValue().size(), left.getValue().size()));
                int shown = 0;
                for (Map.Entry<UUID, List<ModerationModule.WarnRecord>> entry : entries) {
                    // At most MAX_LISTED rows are printed. With 20 warned players, 15 rows are
                    // shown, followed by "...and 5 more."
                    if (shown >= MAX_LISTED) break;
                    String name = resolveName(entry.getKey());
                    sender.sendMessage(MiniMessage.miniMessage().deserialize(
                            "<gray>- <aqua>" + name + "</aqua>: <white>" + entry.getValue().size() + "</white>"
                    ));
                    shown++;
                }
                if (entries.size() > shown) {
                    sender.sendMessage(MiniMessage.miniMessage().deserialize(
                            "<gray>...and <white>" + (entries.size() - shown) + "</white> more.</gray>"
                    ));
                }
                return true;
            }

            // The name is resolved the same way as in warn: online and targetable first, otherwise
            // an offline player who has joined before.
            UUID uuid = resolveUuid(sender, args[0]);
            if (uuid == null) {
                module.sendMessage(sender, "warn-player-not-found");
                return true;
            }

            String name = resolveName(uuid);
            if (name == null) name = args[0];
            int count = module.getWarnings(uuid).size();
            module.sendMessage(sender, "warncount-player", Map.of("player", name, "count", String.valueOf(count)));
            return true;
        }

        /**
         * Returns null both for a hidden online player the sender may not target and for a name
         * that has never joined, so both get the not-found reply.
         */
        private UUID resolveUuid(CommandSender sender, String name) {
            Player online = Bukkit.getPlayer(name);
            if (online != null) {
                me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
                if (vm != null && !vm.isTargetable(sender, online)) return null;
                return online.getUniqueId();
            }
            org.bukkit.OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
            if (!offline.hasPlayedBefore()) return null;
            return offline.getUniqueId();
        }

        /**
         * Prefers the online name, then the stored offline name, and finally the first eight
         * characters of the UUID string, which is its first hyphen-separated group.
         */
        private String resolveName(UUID uuid) {
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) return online.getName();
            String name = Bukkit.getOfflinePlayer(uuid).getName();
            if (name != null) return name;
            return uuid.toString().substring(0, 8);
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) {
                me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
                List<String> names = new ArrayList<>();
                // "all" is offered first, ahead of the online names, and is filtered by prefix in
                // the same way.
                names.add("all");
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (vm != null && sender instanceof Player viewer && !vm.canSee(viewer, p)) continue;
                    names.add(p.getName());
                }
                List<String> matches = new ArrayList<>();
                org.bukkit.util.StringUtil.copyPartialMatches(args[0], names, matches);
                return matches;
            }
            return Collections.emptyList();
        }
    }

    // ── WarnReset ──
    public static class WarnResetCommand extends ModerationCommand {
        public WarnResetCommand(JettUnified plugin, ModerationModule module) { super(plugin, module, "warnreset"); }
        @Override public String getPermission() { return "jettunified.warnreset"; }
        @Override protected boolean requiresPlayer() { return false; }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!module.isWarnEnabled()) return true;
            if (args.length < 1) { module.sendMessage(sender, "warnreset-usage"); return true; }

            // Starts with no UUID and the typed name, and each lookup step below may replace both.
            UUID uuid = null;
            String name = args[0];

            // A hidden online player the sender may not target is not taken here, and the offline
            // lookup runs instead.
            Player online = Bukkit.getPlayer(args[0]);
            if (online != null) {
                me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
                if (vm == null || vm.isTargetable(sender, online)) {
                    uuid = online.getUniqueId();
                    name = online.getName();
                }
            }

            // The offline lookup runs only when the online step found nobody usable, and it
            // accepts only players who have joined before.
            if (uuid == null) {
                org.bukkit.OfflinePlayer offline = Bukkit.getOfflinePlayer(args[0]);
                if (offline.hasPlayedBefore()) {
                    uuid = offline.getUniqueId();
                    if (offline.getName() != null) name = offline.getName();
                }
            }

            if (uuid == null) {
                module.sendMessage(sender, "warn-player-not-found");
                return true;
            }

            // clearWarnings returns how many were removed. Zero or less gets the empty reply
            // instead of a success with a count.
            int removed = module.clearWarnings(uuid);
            if (removed <= 0) {
                module.sendMessage(sender, "warnreset-empty", Map.of("player", name));
                return true;
            }

            module.sendMessage(sender, "warnreset-success", Map.of("player", name, "count", String.valueOf(removed)));
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // The permission is checked here as well, so senders without it get no player names at
            // all.
            if (!sender.hasPermission(getPermission())) {
                return Collections.emptyList();
            }
            if (args.length == 1) {
                me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
                List<String> names = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (vm != null && sender instanceof Player viewer && !vm.canSee(viewer, p)) continue;
                    names.add(p.getName());
                }
                List<String> matches = new ArrayList<>();
                org.bukkit.util.StringUtil.copyPartialMatches(args[0], names, matches);
                return matches;
            }
            return Collections.emptyList();
        }
    }
}
