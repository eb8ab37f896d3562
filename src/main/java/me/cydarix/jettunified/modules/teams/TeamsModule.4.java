package me.cydarix.jettunified.modules.teams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.cydarix.jettunified.RankDisplayManager;
import me.cydarix.jettunified.modules.BaseModule;
import me.cydarix.jettunified.modules.tab.util.TextUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class TeamsModule extends BaseModule {
    private final Set<UUID> teamChatEnabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> teamChatSpyEnabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> allyChatEnabled = ConcurrentHashMap.newKeySet();
    private final Map<String, Inventory> cachedTeamEnderChests = new ConcurrentHashMap<>();
    private int teamEnderChestSize = 27;
    private boolean teamChatPrefixEnabled = true;

    public void pruneExpiredInvites() {
        if (getStorage() == null || !getStorage().contains("invites")) {
            return;
        }
        boolean infoChanged = false;
        long now = System.currentTimeMillis();
        ConfigurationSection invitesSection = getStorage().getConfigurationSection("invites");
        for (String key : new LinkedHashSet<>(invitesSection.getKeys(false))) {
            long expires = getStorage().getLong("invites." + key + ".expires-at", 0L);
            if (expires > 0 && now >= expires) {
                String teamKey = getStorage().getString("invites." + key + ".team");
                String invitedBy = getStorage().getString("invites." + key + ".invited-by");
                getStorage().set("invites." + key, null);
                notifyInviteExpiry(key, teamKey, invitedBy);
                infoChanged = true;
            }
        }
        if (infoChanged) {
            saveStorage();
        }
    }

    private void notifyInviteExpiry(String invitedUUID, String teamKey, String invitedByUUID) {
        if (invitedUUID == null || teamKey == null || invitedByUUID == null) {
            return;
        }
        UUID invitedId;
        UUID inviterId;
        try {
            invitedId = UUID.fromString(invitedUUID);
            inviterId = UUID.fromString(invitedByUUID);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        Player invitedPlayer = Bukkit.getPlayer(invitedId);
        Player inviter = Bukkit.getPlayer(inviterId);
        String teamName = getTeamDisplayName(teamKey);
        if (inviter != null && inviter.isOnline()) {
            sendMessage(inviter, "messages.team-invite-expired-sender",
                "<team>", teamName);
        }
        if (invitedPlayer != null && invitedPlayer.isOnline()) {
            String inviterName = inviter != null ? inviter.getName() : "Unknown";
            sendMessage(invitedPlayer, "messages.team-invite-expired-receiver",
                "<player>", inviterName);
        }
    }

    private boolean playerHasTeam(UUID playerId) {
        return getPlayerTeamKey(playerId) != null;
    }
    public void sendMessage(CommandSender sender, String key) {
        sendMessage(sender, key, new String[0]);
    }

    public void sendMessage(CommandSender sender, String key, String... placeholders) {
        if (sender == null || getMessages() == null) {
            return;
        }
        String raw = getMessages().getString(key, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        String formatted = raw;
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            String rawTrigger = placeholders[i];
            String value = MiniMessage.miniMessage().escapeTags(placeholders[i + 1]);
            String trigger = rawTrigger;
            if (trigger.startsWith("<") && trigger.endsWith(">")) {
                trigger = trigger.substring(1, trigger.length() - 1);
            } else if (trigger.startsWith("{") && trigger.endsWith("}")) {
                trigger = trigger.substring(1, trigger.length() - 1);
            }
            formatted = formatted
                .replace("{" + trigger + "}", value)
                .replace("<" + trigger + ">", value);
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize(formatted));
    }

    public void broadcastTeamMessage(String teamKey, String messageKey, String... placeholders) {
        if (teamKey == null) {
            return;
        }
        for (Player player : getOnlineTeamPlayers(teamKey)) {
            sendMessage(player, messageKey, placeholders);
        }
    }

    public void sendInviteMessage(Player invited, String inviterName, String teamName, int expiresInSeconds) {
        if (invited == null) {
            return;
        }
        String headerRaw = getMessages().getString(
            "messages.team-invite-header",
            "<gold>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</gold>");
        String bodyRaw = getMessages().getString(
            "messages.team-invite-body",
            "<yellow><player> invited you to join team \"<team>\"</yellow>");
        String expiresRaw = getMessages().getString(
            "messages.team-invite-expires",
            "<gray>Invite expires in <seconds> seconds.</gray>");
        String acceptRaw = getMessages().getString(
            "messages.team-invite-button-accept",
            "<green><bold>[✔ ACCEPT]</bold></green>");
        String denyRaw = getMessages().getString(
            "messages.team-invite-button-deny",
            "<red><bold>[✖ DENY]</bold></red>");
        String acceptHoverRaw = getMessages().getString(
            "messages.team-invite-button-accept-hover",
            "<white>Join this team</white>");
        String denyHoverRaw = getMessages().getString(
            "messages.team-invite-button-deny-hover",
            "<white>Decline invitation</white>");

        String bodyContent = bodyRaw
            .replace("<player>", MiniMessage.miniMessage().escapeTags(inviterName))
            .replace("<team>", MiniMessage.miniMessage().escapeTags(teamName));
        String expiresContent = expiresRaw.replace("<seconds>", String.valueOf(expiresInSeconds));

        Component header = MiniMessage.miniMessage().deserialize(headerRaw);
        Component body = MiniMessage.miniMessage().deserialize(bodyContent);
        Component accept = MiniMessage.miniMessage().deserialize(acceptRaw)
            .hoverEvent(HoverEvent.showText(MiniMessage.miniMessage().deserialize(acceptHoverRaw)))
            .clickEvent(ClickEvent.runCommand("/team accept"));
        Component deny = MiniMessage.miniMessage().deserialize(denyRaw)
            .hoverEvent(HoverEvent.showText(MiniMessage.miniMessage().deserialize(denyHoverRaw)))
            .clickEvent(ClickEvent.runCommand("/team deny"));
        Component expires = MiniMessage.miniMessage().deserialize(expiresContent);
        Component content = Component.empty()
            .append(header).append(Component.newline())
            .append(body).append(Component.newline())
            .append(accept).append(Component.text("     "))
            .append(deny).append(Component.newline())
            .append(expires).append(Component.newline())
            .append(header);
        invited.sendMessage(content);
    }

    public void openTeamEnderChest(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            sendMessage(player, "messages.team-not-in-team");
            return;
        }
        Inventory teamInventory = cachedTeamEnderChests.computeIfAbsent(teamKey, this::createTeamEnderChestInventory);
        player.openInventory(teamInventory);
    }

    private Inventory createTeamEnderChestInventory(String teamKey) {
        Inventory inventory = Bukkit.createInventory(new TeamEnderChestHolder(teamKey), teamEnderChestSize,
            Component.text(getTeamDisplayName(teamKey) + " Ender Chest"));
        TeamEnderChestHolder holder = (TeamEnderChestHolder) inventory.getHolder();
        if (holder != null) {
            holder.setInventory(inventory);
        }
        List<?> stored = getStorage().getList("teams." + teamKey + ".echest.items");
        if (stored != null && !stored.isEmpty()) {
            for (int slot = 0; slot < stored.size() && slot < inventory.getSize(); slot++) {
                Object entry = stored.get(slot);
                if (entry instanceof Map<?, ?> serialized && !serialized.isEmpty()) {
                    Map<String, Object> data = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> rawEntry : serialized.entrySet()) {
                        data.put(String.valueOf(rawEntry.getKey()), rawEntry.getValue());
                    }
                    ItemStack item = ItemStack.deserialize(data);
                    inventory.setItem(slot, item);
                }
            }
        }
        return inventory;
    }

    private void saveTeamEnderChest(String teamKey, Inventory inventory) {
        if (teamKey == null || inventory == null) {
            return;
        }
        List<Map<String, Object>> serialized = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                serialized.add(item.serialize());
            } else {
                serialized.add(Collections.emptyMap());
            }
        }
        getStorage().set("teams." + teamKey + ".echest.items", serialized);
        getStorage().set("teams." + teamKey + ".echest.size", inventory.getSize());
        saveStorage();
    }

    private void refreshEnderChestCache(int oldSize, int newSize) {
        if (oldSize == newSize) {
            return;
        }
        Map<String, Inventory> rebuilt = new ConcurrentHashMap<>();
        for (Map.Entry<String, Inventory> entry : cachedTeamEnderChests.entrySet()) {
            String teamKey = entry.getKey();
            Inventory original = entry.getValue();
            Inventory replacement = Bukkit.createInventory(
                new TeamEnderChestHolder(teamKey), newSize,
                Component.text(getTeamDisplayName(teamKey) + " Ender Chest"));
            TeamEnderChestHolder holder = (TeamEnderChestHolder) replacement.getHolder();
            if (holder != null) {
                holder.setInventory(replacement);
            }
            int copyLength = Math.min(original.getSize(), replacement.getSize());
            for (int i = 0; i < copyLength; i++) {
                ItemStack item = original.getItem(i);
                if (item != null && !item.getType().isAir()) {
                    replacement.setItem(i, item);
                }
            }
            if (!replacement.equals(original)) {
                for (String checkKey : cachedTeamEnderChests.keySet()) {
                    if (!checkKey.equals(teamKey) && cachedTeamEnderChests.get(checkKey) == original) {
                    }
                }
            }
            rebuilt.put(teamKey, replacement);
        }
        cachedTeamEnderChests.clear();
        cachedTeamEnderChests.putAll(rebuilt);
    }

    private List<Player> getOnlineTeamPlayers(String teamKey) {
        List<Player> members = new ArrayList<>();
        if (teamKey == null) {
            return members;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isTeamMember(player.getUniqueId(), teamKey)) {
                members.add(player);
            }
        }
        return members;
    }

    private static class TeamEnderChestHolder implements InventoryHolder {
        private final String teamKey;
        private Inventory inventory;

        private TeamEnderChestHolder(String teamKey) {
            this.teamKey = teamKey;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    private class TeamChatListener implements Listener {
        @EventHandler
        public void onPlayerChat(AsyncPlayerChatEvent event) {
            if (event.isCancelled()) {
                return;
            }
            Player sender = event.getPlayer();
            UUID senderId = sender.getUniqueId();
            if (allyChatEnabled.contains(senderId)) {
                return;
            }
            if (!teamChatEnabled.contains(senderId)) {
                return;
            }
            String teamKey = getPlayerTeamKey(senderId);
            if (teamKey == null) {
                return;
            }
            event.setCancelled(true);
            Component teamMessage = Component.text("[TEAM] ", NamedTextColor.GOLD)
                .append(sender.displayName())
                .append(Component.text(": ", NamedTextColor.WHITE))
                .append(Component.text(event.getMessage(), NamedTextColor.WHITE));
            Component spyMessage = Component.text("[Spy] ", NamedTextColor.GRAY)
                .append(Component.text("[TEAM] ", NamedTextColor.GOLD))
                .append(sender.displayName())
                .append(Component.text(": ", NamedTextColor.WHITE))
                .append(Component.text(event.getMessage(), NamedTextColor.WHITE));
            Set<UUID> deliveredTo = new LinkedHashSet<>();
            for (Player teammate : getOnlineTeamPlayers(teamKey)) {
                teammate.sendMessage(teamMessage);
                deliveredTo.add(teammate.getUniqueId());
            }
            for (UUID spyId : teamChatSpyEnabled) {
                if (spyId.equals(senderId) || deliveredTo.contains(spyId)) {
                    continue;
                }
                Player spy = Bukkit.getPlayer(spyId);
                if (spy != null && spy.isOnline()) {
                    spy.sendMessage(spyMessage);
                }
            }
            String logPrefix = teamChatPrefixEnabled
                ? "[" + getTeamDisplayName(teamKey) + "] "
                : "";
            Bukkit.getLogger().info(logPrefix + "<" + sender.getName() + "> " + event.getMessage());
        }
    }

    private class PublicChatListener implements Listener {
        @EventHandler
        public void onPlayerChat(AsyncPlayerChatEvent event) {
            if (event.isCancelled()) {
                return;
            }
            Player sender = event.getPlayer();
            if (allyChatEnabled.contains(sender.getUniqueId())) {
                // Block public chat when ally chat is active
                event.setCancelled(true);
                return;
            }
            String teamKey = getPlayerTeamKey(sender.getUniqueId());
            RankDisplayManager rdm = plugin.getRankDisplayManager();
            boolean hasRank = rdm != null && rdm.isTabEnabled();
            String rawRankPrefix = hasRank ? rdm.getSerializedPrefixForPlayer(sender) : "";
            boolean hasTeam = teamKey != null && teamChatPrefixEnabled;
            if (!hasRank && !hasTeam) {
                return;
            }
            event.setCancelled(true);
            Component prefixComponent = Component.empty();
            if (hasRank && !rawRankPrefix.isEmpty()) {
                prefixComponent = prefixComponent.append(TextUtil.deserialize(rawRankPrefix));
            }
            if (hasTeam) {
                prefixComponent = prefixComponent.append(getTeamPrefixComponent(teamKey));
            }
            Component playerName = sender.displayName();
            Component message = Component.empty()
                .append(prefixComponent)
                .append(playerName)
                .append(Component.text(": ", NamedTextColor.WHITE))
                .append(Component.text(event.getMessage(), NamedTextColor.WHITE));
            String logMessage = "";
            if (hasRank && !rawRankPrefix.isEmpty()) {
                logMessage += stripFormattingCodes(rawRankPrefix);
            }
            if (hasTeam) {
                logMessage += "[" + getTeamDisplayName(teamKey) + "] ";
            }
            Bukkit.getLogger().info(logMessage + "<" + sender.getName() + "> " + event.getMessage());
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.sendMessage(message);
            }
        }
    }

    private void sendAllyChatMessage(Player sender, String teamKey, String message) {
        Component allyMessage = Component.text("[ALLY] ", NamedTextColor.LIGHT_PURPLE)
            .append(sender.displayName())
            .append(Component.text(": ", NamedTextColor.WHITE))
            .append(Component.text(message, NamedTextColor.WHITE));
        Component allySpyMessage = Component.text("[Spy] ", NamedTextColor.GRAY)
            .append(Component.text("[ALLY] ", NamedTextColor.LIGHT_PURPLE))
            .append(sender.displayName())
            .append(Component.text(": ", NamedTextColor.WHITE))
            .append(Component.text(message, NamedTextColor.WHITE));

        Set<UUID> addressed = new LinkedHashSet<>();
        for (Player teammate : getOnlineTeamPlayers(teamKey)) {
            if (addressed.add(teammate.getUniqueId())) {
                teammate.sendMessage(allyMessage);
            }
        }
        for (String allyTeamKey : getTeamAllies(teamKey)) {
            for (Player ally : getOnlineTeamPlayers(allyTeamKey)) {
                if (addressed.add(ally.getUniqueId())) {
                    ally.sendMessage(allyMessage);
                }
            }
        }
        for (UUID spyId : teamChatSpyEnabled) {
            if (addressed.contains(spyId)) {
                continue;
            }
            Player spy = Bukkit.getPlayer(spyId);
            if (spy != null && spy.isOnline()) {
                spy.sendMessage(allySpyMessage);
            }
        }

        String teamName = getTeamDisplayName(teamKey);
        String logLine = "[ALLY] [" + teamName + "] <" + sender.getName() + "> " + message;
        Bukkit.getLogger().info(logLine);
    }

    private class AllyChatListener implements Listener {
        @EventHandler
        public void onPlayerChat(AsyncPlayerChatEvent event) {
            if (event.isCancelled()) {
                return;
            }
            Player sender = event.getPlayer();
            UUID senderId = sender.getUniqueId();
            if (!allyChatEnabled.contains(senderId)) {
                return;
            }
            String teamKey = getPlayerTeamKey(senderId);
            if (teamKey == null) {
                return;
            }
            event.setCancelled(true);
            sendAllyChatMessage(sender, teamKey, event.getMessage());
        }
    }

    private class TeamPvpListener implements Listener {
        @EventHandler
        public void onEntityDamage(EntityDamageByEntityEvent event) {
            Player attacker = getDamageSourcePlayer(event.getDamager());
            if (attacker == null || !(event.getEntity() instanceof Player victim)) {
                return;
            }
            String attackerTeam = getPlayerTeamKey(attacker.getUniqueId());
            String victimTeam = getPlayerTeamKey(victim.getUniqueId());
            if (attackerTeam == null || victimTeam == null) {
                return;
            }
            if (attackerTeam.equalsIgnoreCase(victimTeam)) {
                if (isFriendlyFireEnabled(attackerTeam)) {
                    return;
                }
                event.setCancelled(true);
                return;
            }
            if (hasAlly(attackerTeam, victimTeam) || hasAlly(victimTeam, attackerTeam)) {
                event.setCancelled(true);
            }
        }
    }

    private Player getDamageSourcePlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }
}
