package me.cydarix.jettunified.modules.teams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.BaseModule;
import me.cydarix.jettunified.modules.vanish.VanishManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TeamsModule extends BaseModule {
    private final Map<UUID, Long> pendingDisbandConfirmations = new ConcurrentHashMap<>();

    private static class TeamCommand extends BaseCommand {
        private final TeamsModule module;

        private boolean handleSetWarp(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-setwarp-usage");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey) &&
                !this.module.isTeamAdmin(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-manage-locations-no-permission");
                return true;
            }

            final String warpName = args[1].trim().toLowerCase(Locale.ROOT);
            if (warpName.isEmpty() || !warpName.matches("[A-Za-z0-9_-]+")) {
                this.module.sendMessage(sender, "messages.team-warp-invalid-name");
                return true;
            }

            final boolean warpExists = this.module.teamWarpExists(teamKey, warpName);
            if (!warpExists && !this.module.canCreateTeamWarp(teamKey)) {
                this.module.sendMessage(sender, "messages.team-warp-limit", "<max>", String.valueOf(this.module.getMaxTeamWarps()));
                return true;
            }

            this.module.saveTeamWarp(teamKey, warpName, sPlayer.getLocation(), sPlayer.getUniqueId().toString());
            this.module.sendMessage(sender, "messages.team-setwarp-success", "<warp>", warpName);
            return true;
        }

        private boolean handleWarp(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-warp-usage");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            final String warpName = args[1].trim().toLowerCase(Locale.ROOT);
            if (!this.module.teamWarpExists(teamKey, warpName)) {
                this.module.sendMessage(sender, "messages.team-warp-missing", "<warp>", warpName);
                return true;
            }

            if (!this.module.checkCooldown(sPlayer)) {
                return true;
            }

            final Location warpLocation = this.module.getTeamWarpLocation(teamKey, warpName);
            if (warpLocation == null) {
                this.module.sendMessage(sender, "messages.team-warp-invalid-location", "<warp>", warpName);
                return true;
            }

            this.module.startTeamTeleport(sPlayer, warpLocation);
            return true;
        }

        private boolean handleDelWarp(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-delwarp-usage");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey) &&
                !this.module.isTeamAdmin(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-manage-locations-no-permission");
                return true;
            }

            final String warpName = args[1].trim().toLowerCase(Locale.ROOT);
            if (!this.module.teamWarpExists(teamKey, warpName)) {
                this.module.sendMessage(sender, "messages.team-warp-missing", "<warp>", warpName);
                return true;
            }

            this.module.deleteTeamWarp(teamKey, warpName);
            this.module.sendMessage(sender, "messages.team-delwarp-success", "<warp>", warpName);
            return true;
        }

        private boolean handleWarps(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            final Set<String> warpNames = this.module.getTeamWarpNames(teamKey);
            if (warpNames.isEmpty()) {
                this.module.sendMessage(sender, "messages.team-warps-empty");
                return true;
            }

            this.module.sendMessage(sender, "messages.team-warps-header");
            warpNames.stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(warpName -> this.module.sendMessage(sender, "messages.team-warps-entry", "<warp>", warpName));
            return true;
        }

        private boolean handleChat(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (this.module.teamChatEnabled.contains(sPlayer.getUniqueId())) {
                this.module.teamChatEnabled.remove(sPlayer.getUniqueId());
                this.module.sendMessage(sender, "messages.team-chat-disabled");
            } else {
                this.module.teamChatEnabled.add(sPlayer.getUniqueId());
                this.module.sendMessage(sender, "messages.team-chat-enabled");
            }
            return true;
        }

        private boolean handleChatSpy(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (!sender.hasPermission("jettunified.admin.chatspy")) {
                this.module.sendMessage(sender, "messages.team-chatspy-no-permission");
                return true;
            }

            if (this.module.teamChatSpyEnabled.contains(sPlayer.getUniqueId())) {
                this.module.teamChatSpyEnabled.remove(sPlayer.getUniqueId());
                this.module.sendMessage(sender, "messages.team-chatspy-disabled");
            } else {
                this.module.teamChatSpyEnabled.add(sPlayer.getUniqueId());
                this.module.sendMessage(sender, "messages.team-chatspy-enabled");
            }
            return true;
        }

        private boolean handleTitle(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 3) {
                this.module.sendMessage(sender, "messages.team-title-usage");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-not-owner");
                return true;
            }

            final Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                this.module.sendMessage(sender, "messages.team-title-player-offline");
                return true;
            }

            if (!this.module.isTeamMember(target.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-title-not-on-team", "<player>", args[1]);
                return true;
            }

            final String rawTitle = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
            if (rawTitle.isBlank() || "none".equalsIgnoreCase(rawTitle)) {
                this.module.setTeamTitle(teamKey, target.getUniqueId(), null);
                this.module.sendMessage(sender, "messages.team-title-removed", "<player>", target.getName());
                return true;
            }

            if (rawTitle.length() > 16) {
                this.module.sendMessage(sender, "messages.team-title-length");
                return true;
            }

            this.module.setTeamTitle(teamKey, target.getUniqueId(), rawTitle);
            this.module.sendMessage(sender, "messages.team-title-set",
                    "<player>", target.getName(),
                    "<title>", rawTitle);
            return true;
        }

        private boolean handleAlly(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-ally-usage");
                return true;
            }

            final String subcommand = args[1].toLowerCase(Locale.ROOT);
            return switch (subcommand) {
                case "accept" -> this.handleAllyAccept(sender);
                case "deny" -> this.handleAllyDeny(sender);
                default -> {
                    final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
                    if (teamKey == null) {
                        this.module.sendMessage(sender, "messages.team-not-in-team");
                        yield true;
                    }

                    if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey) &&
                        !this.module.isTeamAdmin(sPlayer.getUniqueId(), teamKey)) {
                        this.module.sendMessage(sender, "messages.team-ally-no-permission");
                        yield true;
                    }

                    if (this.module.requestAlly(sPlayer, args[1])) {
                        this.module.sendMessage(sender, "messages.team-ally-request-sent");
                    } else {
                        this.module.sendMessage(sender, "messages.team-ally-request-failed");
                    }
                    yield true;
                }
            };
        }

        private boolean handleAllyAccept(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }
            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }
            if (this.module.acceptAllyRequest(teamKey, sPlayer.getUniqueId())) {
                this.module.sendMessage(sender, "messages.team-ally-accepted");
            } else {
                this.module.sendMessage(sender, "messages.team-ally-request-expired");
            }
            return true;
        }

        private boolean handleAllyDeny(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }
            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }
            if (this.module.denyAllyRequest(teamKey, sPlayer.getUniqueId())) {
                this.module.sendMessage(sender, "messages.team-ally-denied");
            } else {
                this.module.sendMessage(sender, "messages.team-ally-request-expired");
            }
            return true;
        }

        private boolean handleAllies(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            final Set<String> allies = this.module.getTeamAllies(teamKey);
            if (allies.isEmpty()) {
                this.module.sendMessage(sender, "messages.team-allies-none");
                return true;
            }

            this.module.sendMessage(sender, "messages.team-allies-header");
            allies.stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(ally -> this.module.sendMessage(sender, "messages.team-allies-entry", "<ally>", this.module.getTeamDisplayName(ally)));
            return true;
        }

        private boolean handleUnally(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-unally-usage");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey) &&
                !this.module.isTeamAdmin(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-ally-no-permission");
                return true;
            }

            final String targetTeamKey = this.module.getTeamKey(args[1]);
            if (this.module.removeAlly(teamKey, targetTeamKey)) {
                this.module.sendMessage(sender, "messages.team-unally-success");
                this.module.sendTeamUnallyAlert(teamKey, targetTeamKey);
            } else {
                this.module.sendMessage(sender, "messages.team-unally-failed");
            }
            return true;
        }

        private boolean handleAllyChat(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (this.module.allyChatEnabled.contains(sPlayer.getUniqueId())) {
                this.module.allyChatEnabled.remove(sPlayer.getUniqueId());
                this.module.sendMessage(sender, "messages.team-allychat-disabled");
            } else {
                this.module.allyChatEnabled.add(sPlayer.getUniqueId());
                this.module.sendMessage(sender, "messages.team-allychat-enabled");
            }
            return true;
        }

        private boolean handlePvp(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-not-owner");
                return true;
            }

            final boolean enabled = !this.module.isFriendlyFireEnabled(teamKey);
            this.module.setFriendlyFireEnabled(teamKey, enabled);
            this.module.sendMessage(sender, enabled ? "messages.team-pvp-enabled" : "messages.team-pvp-disabled");
            return true;
        }

        private boolean handleColor(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-color-usage");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-not-owner");
                return true;
            }

            final String requestedColor = args[1].trim().toLowerCase(Locale.ROOT);
            if (!this.module.supportedTeamColors.contains(requestedColor)) {
                this.module.sendMessage(sender, "messages.team-color-invalid");
                return true;
            }

            if (this.module.setTeamColor(teamKey, requestedColor)) {
                this.module.sendMessage(sender, "messages.team-color-success", "<color>", requestedColor);
            } else {
                this.module.sendMessage(sender, "messages.team-color-invalid");
            }
            return true;
        }

        private boolean handleEnderChest(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }
            this.module.openTeamEnderChest(sPlayer);
            return true;
        }

        private boolean handleMotd(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-not-owner");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-motd-usage");
                return true;
            }

            final String motd = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            this.module.setTeamMotd(teamKey, motd);
            this.module.sendMessage(sender, "messages.team-motd-set");
            return true;
        }

        @Override
        protected List<String> tabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                return Collections.emptyList();
            }

            if (args.length == 1) {
                final String partial = args[0].toLowerCase(Locale.ROOT);
                final List<String> suggestions = new ArrayList<>(List.of(
                        "help", "create", "disband", "info", "join", "leave", "list", "open",
                        "sethome", "delhome", "home", "setwarp", "warp", "delwarp", "warps", "chat", "invite", "accept",
                        "deny", "kick", "promote", "demote", "owner", "title", "ally", "allies", "unally",
                        "allychat", "pvp", "motd", "color", "echest"
                ));
                if (sender.hasPermission("jettunified.admin.chatspy")) {
                    suggestions.add("chatspy");
                }
                return suggestions.stream()
                        .filter(item -> item.startsWith(partial))
                        .sorted()
                        .toList();
            }

            if (args.length == 2) {
                final String subcommand = args[0].toLowerCase(Locale.ROOT);
                final String partial = args[1].toLowerCase(Locale.ROOT);
                if (subcommand.equals("info")) {
                    return this.module.getTeamKeys().stream()
                            .map(this.module::getTeamDisplayName)
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
                if (subcommand.equals("invite")) {
                    final VanishManager vm = VanishManager.getInstance();
                    return Bukkit.getOnlinePlayers().stream()
                            .filter(Player::isOnline)
                            .filter(player -> !player.getUniqueId().equals(sPlayer.getUniqueId()))
                            .filter(player -> vm == null || vm.canSee(sPlayer, player))
                            .filter(player -> !this.module.playerHasTeam(player.getUniqueId()))
                            .map(Player::getName)
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
                if (subcommand.equals("kick")) {
                    final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
                    if (teamKey == null) {
                        return Collections.emptyList();
                    }
                    final VanishManager vm = VanishManager.getInstance();
                    return Bukkit.getOnlinePlayers().stream()
                            .filter(player -> !player.getUniqueId().equals(sPlayer.getUniqueId()))
                            .filter(player -> vm == null || vm.canSee(sPlayer, player))
                            .filter(player -> this.module.isTeamMember(player.getUniqueId(), teamKey))
                            .map(Player::getName)
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
                if (subcommand.equals("title")) {
                    final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
                    if (teamKey == null) {
                        return Collections.emptyList();
                    }
                    return this.module.getTeamMembers(teamKey).stream()
                            .map(this.module::formatPlayerName)
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
                if (subcommand.equals("color")) {
                    return this.module.supportedTeamColors.stream()
                            .filter(color -> color.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
                if (subcommand.equals("warp") || subcommand.equals("delwarp")) {
                    final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
                    if (teamKey == null) {
                        return Collections.emptyList();
                    }
                    return this.module.getTeamWarpNames(teamKey).stream()
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
                if (List.of("promote", "demote", "owner").contains(subcommand)) {
                    final VanishManager vm = VanishManager.getInstance();
                    return Bukkit.getOnlinePlayers().stream()
                            .filter(player -> vm == null || vm.canSee(sPlayer, player))
                            .map(Player::getName)
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
            }

            return Collections.emptyList();
        }
    }

    private void clearExpiredDisbandConfirmations() {
        final long now = System.currentTimeMillis();
        this.pendingDisbandConfirmations.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    private String stripFormattingCodes(final String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\u00a7[0-9a-fk-orx]", "")
                .replaceAll("<[^>]+>", "");
    }
}
