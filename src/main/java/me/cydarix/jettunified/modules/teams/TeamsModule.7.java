package me.cydarix.jettunified.modules.teams;

import java.util.Comparator;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.BaseModule;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TeamsModule extends BaseModule {

    private static class TeamCommand extends BaseCommand {
        private final TeamsModule module;

        private boolean handleInfo(CommandSender sender, String[] args) {
            String targetTeamKey;
            
            if (args.length >= 2) {
                // Info about another team
                targetTeamKey = module.getTeamKey(args[1]);
                if (!module.teamExists(targetTeamKey)) {
                    module.sendMessage(sender, "messages.team-not-found");
                    return true;
                }
            } else {
                // Info about own team
                if (!(sender instanceof Player player)) {
                    module.sendMessage(sender, "messages.team-info-usage");
                    return true;
                }
                
                targetTeamKey = module.getPlayerTeamKey(player.getUniqueId());
                if (targetTeamKey == null) {
                    module.sendMessage(sender, "messages.team-not-in-team");
                    return true;
                }
            }

            String teamDisplay = module.getTeamDisplayName(targetTeamKey);
            UUID ownerUUID = module.getTeamOwnerUUID(targetTeamKey);
            Set<UUID> members = module.getTeamMembers(targetTeamKey);

            String ownerName = module.formatTeamMemberDisplayName(targetTeamKey, ownerUUID);
            String admins = members.stream()
                    .filter(member -> module.getTeamRole(targetTeamKey, member) == TeamRole.ADMIN)
                    .map(member -> module.formatTeamMemberDisplayName(targetTeamKey, member))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.joining(", "));

            String memberNames = members.stream()
                    .filter(member -> module.getTeamRole(targetTeamKey, member) == TeamRole.MEMBER)
                    .map(member -> module.formatTeamMemberDisplayName(targetTeamKey, member))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.joining(", "));

            String homeStatus = module.hasTeamHome(targetTeamKey) ? "Set" : "Not Set";
            String warps = String.valueOf(module.getTeamWarpNames(targetTeamKey).size());
            Set<String> allies = module.getTeamAllies(targetTeamKey);
            String alliesDisplay = allies.isEmpty()
                    ? "None"
                    : allies.stream()
                            .map(module::getTeamDisplayName)
                            .sorted(String.CASE_INSENSITIVE_ORDER)
                            .collect(Collectors.joining(", "));
            String pvpStatus = module.isFriendlyFireEnabled(targetTeamKey) ? "Enabled" : "Disabled";
            String motd = module.getTeamMotd(targetTeamKey);
            String motdDisplay = (motd == null || motd.isBlank()) ? "None" : motd;
            String status = module.isTeamOpen(targetTeamKey) ? "Open" : "Invite Only";

            module.sendMessage(sender, "messages.team-info-header", "<team>", teamDisplay);
            module.sendMessage(sender, "messages.team-info-owner", "<owner>", ownerName);
            module.sendMessage(sender, "messages.team-info-admins", "<admins>", admins.isEmpty() ? "None" : admins);
            module.sendMessage(sender, "messages.team-info-members", "<members>", memberNames.isEmpty() ? "None" : memberNames);
            
            module.sendMessage(sender, "messages.team-info-home", "<home>", homeStatus);
            module.sendMessage(sender, "messages.team-info-warps", "<warps>", warps);
            module.sendMessage(sender, "messages.team-info-allies", "<allies>", alliesDisplay);
            module.sendMessage(sender, "messages.team-info-pvp", "<pvp>", pvpStatus);
            module.sendMessage(sender, "messages.team-info-motd", "<motd>", motdDisplay);
            module.sendMessage(sender, "messages.team-info-status", "<status>", status);

            return true;
        }

        private boolean handleJoin(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-join-usage");
                return true;
            }

            if (module.playerHasTeam(player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-already-in-team");
                return true;
            }

            String teamKey = module.getTeamKey(args[1]);
            
            if (!module.teamExists(teamKey)) {
                module.sendMessage(sender, "messages.team-not-found");
                return true;
            }

            if (module.isTeamOpen(teamKey)) {
                if (module.joinOpenTeam(teamKey, player.getUniqueId())) {
                    module.broadcastTeamMessage(teamKey, "messages.team-member-joined", 
                            "<player>", player.getName());
                    module.sendMessage(player, "messages.team-join-success", 
                            "<team>", module.getTeamDisplayName(teamKey));
                    return true;
                } else {
                    module.sendMessage(sender, "messages.team-join-failed");
                    return true;
                }
            }

            String inviteTeamKey = module.getInviteTeamKey(player.getUniqueId());
            if (inviteTeamKey != null && inviteTeamKey.equals(teamKey)) {
                UUID inviterUUID = module.getInviteSender(player.getUniqueId());
                if (module.acceptInvite(player.getUniqueId())) {
                    if (inviterUUID != null) {
                        Player inviter = Bukkit.getPlayer(inviterUUID);
                        if (inviter != null) {
                            module.sendMessage(inviter, "messages.team-member-joined", "<player>", player.getName());
                        }
                    }
                    module.broadcastTeamMessage(teamKey, "messages.team-member-joined",
                            "<player>", player.getName());
                    module.sendMessage(player, "messages.team-join-success",
                            "<team>", module.getTeamDisplayName(teamKey));
                    return true;
                }

                module.sendMessage(sender, "messages.team-invite-expired");
                return true;
            }

            module.sendMessage(sender, "messages.team-join-invite-only");
            return true;
        }

        private boolean handleLeave(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (module.isTeamOwner(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-cannot-leave-owner");
                return true;
            }

            if (module.leaveTeam(player.getUniqueId())) {
                module.broadcastTeamMessage(teamKey, "messages.team-member-left", 
                        "<player>", player.getName());
                module.sendMessage(player, "messages.team-leave-success", 
                        "<team>", module.getTeamDisplayName(teamKey));
                return true;
            } else {
                module.sendMessage(sender, "messages.team-leave-failed");
                return true;
            }
        }

        private boolean handleOpen(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!module.isTeamOwner(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-open-no-permission");
                return true;
            }

            boolean newOpen = module.toggleTeamOpen(teamKey, player.getUniqueId());
            if (newOpen) {
                module.sendMessage(sender, "messages.team-open-success-open");
            } else {
                module.sendMessage(sender, "messages.team-open-success-invite-only");
            }
            return true;
        }

        private boolean handleList(CommandSender sender) {
            Set<String> teamKeys = module.getTeamKeys();
            
            if (teamKeys.isEmpty()) {
                module.sendMessage(sender, "messages.team-list-no-teams");
                return true;
            }

            module.sendMessage(sender, "messages.team-list-header");
            
            teamKeys.stream()
                    .sorted(Comparator.comparing(module::getTeamDisplayName, String.CASE_INSENSITIVE_ORDER))
                    .forEach(teamKey -> {
                        String name = module.getTeamDisplayName(teamKey);
                        int members = module.getTeamMembers(teamKey).size();
                        String status = module.isTeamOpen(teamKey) ? 
                                "<green>OPEN</green>" : 
                                "<red>INVITE ONLY</red>";
                        module.sendMessage(sender, "messages.team-list-entry", 
                                "<team>", name, 
                                "<members>", String.valueOf(members), 
                                "<status>", status);
                    });

            return true;
        }

        private boolean handleInvite(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-invite-usage");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!module.isTeamOwner(player.getUniqueId(), teamKey) && 
                !module.isTeamAdmin(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-invite-no-permission");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null || !target.isOnline()) {
                module.sendMessage(sender, "messages.team-invite-player-offline");
                return true;
            }

            if (target.getUniqueId().equals(player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-invite-self");
                return true;
            }

            if (module.playerHasTeam(target.getUniqueId())) {
                module.sendMessage(sender, "messages.team-invite-already-in-team", 
                        "<player>", target.getName());
                return true;
            }

            if (module.hasInvite(target.getUniqueId())) {
                module.sendMessage(sender, "messages.team-invite-already-pending", 
                        "<player>", target.getName());
                return true;
            }

            if (module.createInvite(target.getUniqueId(), teamKey, player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-invite-success", 
                        "<player>", target.getName());
                
                module.sendInviteMessage(target, player.getName(), 
                        module.getTeamDisplayName(teamKey), module.inviteExpireSeconds);
                return true;
            } else {
                module.sendMessage(sender, "messages.team-invite-failed");
                return true;
            }
        }

        private boolean handleAccept(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (!module.hasInvite(player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-invite-expired");
                return true;
            }

            if (module.playerHasTeam(player.getUniqueId())) {
                module.removeInvite(player.getUniqueId());
                module.sendMessage(sender, "messages.team-already-in-team");
                return true;
            }

            String teamKey = module.getInviteTeamKey(player.getUniqueId());
            String teamDisplay = module.getTeamDisplayName(teamKey);

            UUID inviterUUID = module.getInviteSender(player.getUniqueId());
            
            if (module.acceptInvite(player.getUniqueId())) {
                if (inviterUUID != null) {
                    Player inviter = Bukkit.getPlayer(inviterUUID);
                    if (inviter != null) {
                        module.sendMessage(inviter, "messages.team-member-joined", "<player>", player.getName());
                    }
                }
                module.broadcastTeamMessage(teamKey, "messages.team-member-joined", 
                        "<player>", player.getName());
                module.sendMessage(sender, "messages.team-accepted", 
                        "<team>", teamDisplay);
                return true;
            } else {
                module.sendMessage(sender, "messages.team-invite-expired");
                return true;
            }
        }

        private boolean handleDeny(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (!module.hasInvite(player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-invite-expired");
                return true;
            }

            String teamKey = module.getInviteTeamKey(player.getUniqueId());
            String teamDisplay = module.getTeamDisplayName(teamKey);
            UUID inviterUUID = module.getInviteSender(player.getUniqueId());

            if (module.removeInvite(player.getUniqueId())) {
                if (inviterUUID != null) {
                    Player inviter = Bukkit.getPlayer(inviterUUID);
                    if (inviter != null) {
                        module.sendMessage(inviter, "messages.team-invite-denied", "<player>", player.getName());
                    }
                }
                module.sendMessage(sender, "messages.team-denied", 
                        "<team>", teamDisplay);
                return true;
            } else {
                module.sendMessage(sender, "messages.team-deny-failed");
                return true;
            }
        }

        private boolean handleKick(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-kick-usage");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!module.isTeamOwner(player.getUniqueId(), teamKey) && 
                !module.isTeamAdmin(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-invite-no-permission");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                module.sendMessage(sender, "messages.team-kick-player-offline");
                return true;
            }

            if (module.kickMember(teamKey, player.getUniqueId(), target.getUniqueId())) {
                module.broadcastTeamMessage(teamKey, "messages.team-member-kicked", 
                        "<player>", target.getName());
                module.sendMessage(sender, "messages.team-kick-success", 
                        "<player>", target.getName());
                module.sendMessage(target, "messages.team-kicked", 
                        "<team>", module.getTeamDisplayName(teamKey));
                return true;
            } else {
                module.sendMessage(sender, "messages.team-kick-failed");
                return true;
            }
        }

        private boolean handlePromote(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-promote-usage");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                module.sendMessage(sender, "messages.team-promote-player-offline");
                return true;
            }

            if (module.promoteMember(teamKey, player.getUniqueId(), target.getUniqueId())) {
                module.broadcastTeamMessage(teamKey, "messages.team-promoted", 
                        "<player>", target.getName());
                module.sendMessage(sender, "messages.team-promote-success", 
                        "<player>", target.getName());
                return true;
            } else {
                module.sendMessage(sender, "messages.team-promote-failed");
                return true;
            }
        }

        private boolean handleDemote(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-demote-usage");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                module.sendMessage(sender, "messages.team-demote-player-offline");
                return true;
            }

            if (module.demoteMember(teamKey, player.getUniqueId(), target.getUniqueId())) {
                module.broadcastTeamMessage(teamKey, "messages.team-demoted", 
                        "<player>", target.getName());
                module.sendMessage(sender, "messages.team-demote-success", 
                        "<player>", target.getName());
                return true;
            } else {
                module.sendMessage(sender, "messages.team-demote-failed");
                return true;
            }
        }

        private boolean handleOwner(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-owner-usage");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                module.sendMessage(sender, "messages.team-owner-player-offline");
                return true;
            }

            if (module.transferOwnership(teamKey, player.getUniqueId(), target.getUniqueId())) {
                module.broadcastTeamMessage(teamKey, "messages.team-owner-transferred", 
                        "<player>", target.getName());
                module.sendMessage(sender, "messages.team-owner-success", 
                        "<player>", target.getName());
                return true;
            } else {
                module.sendMessage(sender, "messages.team-owner-failed");
                return true;
            }
        }

        private boolean handleSetHome(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!module.isTeamOwner(player.getUniqueId(), teamKey) && 
                !module.isTeamAdmin(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-manage-locations-no-permission");
                return true;
            }

            // Check if team already has a home - don't allow overwriting
            if (module.hasTeamHome(teamKey)) {
                String fallback = "<red>\u2716 <white>Your team already has a home. Use <aqua>/team delhome</aqua> <white>to remove it first.";
                sendFallbackMessage(sender, "messages.team-home-already-set", fallback);
                return true;
            }

            String homeName = null;
            if (args.length >= 2) {
                homeName = args[1].trim();
                if (homeName.isEmpty() || !homeName.matches("[A-Za-z0-9_-]+")) {
                    String fallback = "<yellow>Usage:</yellow> <white>/team <aqua>sethome</aqua> [name]";
                    sendFallbackMessage(sender, "messages.team-sethome-usage", fallback);
                    return true;
                }
            }

            module.setTeamHome(teamKey, player.getLocation(), homeName);
            module.sendMessage(sender, "messages.team-sethome-success");
            return true;
        }

        private boolean handleDelHome(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!module.isTeamOwner(player.getUniqueId(), teamKey) && 
                !module.isTeamAdmin(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-manage-locations-no-permission");
                return true;
            }

            if (!module.hasTeamHome(teamKey)) {
                module.sendMessage(sender, "messages.team-home-not-set");
                return true;
            }

            module.clearTeamHome(teamKey);
            
            String fallback = "<green>\u2714 <white>Team home has been <red>deleted</red>.";
            sendFallbackMessage(sender, "messages.team-delhome-success", fallback);
            return true;
        }

        // Sends the configured message for the key, or the given MiniMessage fallback when it is missing or empty
        private void sendFallbackMessage(CommandSender sender, String messageKey, String fallback) {
            String raw;
            try {
                raw = module.getMessages() != null ? module.getMessages().getString(messageKey, fallback) : null;
            } catch (Exception e) {
                raw = null;
            }
            if (raw == null || raw.isEmpty()) {
                raw = fallback;
            }
            sender.sendMessage(MiniMessage.miniMessage().deserialize(raw));
        }

        private boolean handleHome(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!module.hasTeamHome(teamKey)) {
                module.sendMessage(sender, "messages.team-home-not-set");
                return true;
            }

            if (!module.checkCooldown(player)) {
                return true;
            }

            Location home = module.getTeamHomeLocation(teamKey);
            if (home == null) {
                module.sendMessage(sender, "messages.team-home-not-found");
                return true;
            }

            module.startTeamTeleport(player, home);
            return true;
        }

    }
}
