package me.cydarix.jettunified.modules.teams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.cydarix.jettunified.modules.BaseModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TeamsModule extends BaseModule {

    private final Set<UUID> teamChatEnabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> teamChatSpyEnabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> allyChatEnabled = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    private int inviteExpireSeconds = 60;
    private boolean allyWarningTitleEnabled = true;
    private boolean allyWarningSoundEnabled = true;

    private class TeamJoinListener implements Listener {

        @EventHandler
        public void onPlayerJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            refreshAllPlayerVisuals();

            String teamKey = getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                return;
            }

            String motd = getTeamMotd(teamKey);
            if (motd != null && !motd.isBlank()) {
                sendMessage(player, "messages.team-motd", "<motd>", motd);
            }
        }

        @EventHandler
        public void onPlayerQuit(PlayerQuitEvent event) {
            Player player = event.getPlayer();
            if (player != null) {
                UUID uuid = player.getUniqueId();
                cooldowns.remove(uuid);
                teamChatEnabled.remove(uuid);
                teamChatSpyEnabled.remove(uuid);
                allyChatEnabled.remove(uuid);
            }
            refreshAllPlayerVisuals();
        }
    }

    private class TeamEnderChestListener implements Listener {

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (event.getInventory().getHolder() instanceof TeamEnderChestHolder holder) {
                saveTeamEnderChest(holder.teamKey, event.getInventory());
                return;
            }
        }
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

    private class TeamGuiListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player player)) {
                return;
            }

            if (event.getCurrentItem() == null || event.getCurrentItem().getType().isAir()) {
                return;
            }

            String action = getGuiAction(event.getCurrentItem());
            if (action == null) {
                return;
            }

            event.setCancelled(true);

            String teamKey = getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                return;
            }

            switch (action) {
                case "members" -> openTeamMembersGui(player);
                case "allies" -> openTeamAlliesGui(player);
                case "info" -> openTeamInfoGui(player);
                case "warps" -> openTeamWarpsGui(player);
                case "home" -> {
                    if (!hasTeamHome(teamKey)) {
                        sendMessage(player, "messages.team-home-not-set");
                        return;
                    }
                    if (!checkCooldown(player)) {
                        return;
                    }

                    Location destination = getTeamHomeLocation(teamKey);
                    if (destination == null) {
                        sendMessage(player, "messages.team-home-not-found");
                        return;
                    }

                    startTeamTeleport(player, destination);
                }
                case "pvp" -> {
                    if (!isTeamOwner(player.getUniqueId(), teamKey)) {
                        sendMessage(player, "messages.team-not-owner");
                        return;
                    }
                    boolean next = !isFriendlyFireEnabled(teamKey);
                    setFriendlyFireEnabled(teamKey, next);
                    sendMessage(player, next ? "messages.team-pvp-enabled" : "messages.team-pvp-disabled");
                    ItemStack clicked = event.getCurrentItem();
                    if (clicked != null && clicked.getType() == Material.DIAMOND_SWORD) {
                        ItemMeta meta = clicked.getItemMeta();
                        if (meta != null) {
                            meta.setDisplayName((next ? ChatColor.GREEN : ChatColor.RED) + "PvP");
                            List<String> lore = new ArrayList<>();
                            lore.add(ChatColor.GRAY + "Current Status:");
                            lore.add(next ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled");
                            lore.add(ChatColor.GRAY + (next ? "Click to disable Friendly Fire." : "Click to enable Friendly Fire."));
                            meta.setLore(lore);
                            clicked.setItemMeta(meta);
                            event.setCurrentItem(clicked);
                        }
                    }
                }
                case "echest" -> openTeamEnderChest(player);
                case "leave" -> openLeaveConfirmGui(player);
                case "settings" -> openOwnerSettingsGui(player);
                case "motd" -> openMotdGui(player);
                case "toggle-pvp" -> {
                    if (!isTeamOwner(player.getUniqueId(), teamKey)) {
                        sendMessage(player, "messages.team-not-owner");
                        return;
                    }
                    boolean next = !isFriendlyFireEnabled(teamKey);
                    setFriendlyFireEnabled(teamKey, next);
                    sendMessage(player, next ? "messages.team-pvp-enabled" : "messages.team-pvp-disabled");
                    ItemStack clicked = event.getCurrentItem();
                    if (clicked != null && clicked.getType() == Material.DIAMOND_SWORD) {
                        ItemMeta meta = clicked.getItemMeta();
                        if (meta != null) {
                            meta.setDisplayName((next ? ChatColor.GREEN : ChatColor.RED) + "PvP");
                            meta.setLore(List.of(
                                    ChatColor.GRAY + "Currently " + (next ? "enabled" : "disabled")
                            ));
                            clicked.setItemMeta(meta);
                            event.setCurrentItem(clicked);
                        }
                    }
                }
                case "confirm-leave" -> {
                    if (leaveTeam(player.getUniqueId())) {
                        sendMessage(player, "messages.team-leave-success", "<team>", getTeamDisplayName(teamKey));
                    }
                    player.closeInventory();
                }
                case "cancel" -> openTeamGui(player);
                case "close" -> player.closeInventory();
                case "back" -> openTeamGui(player);
                default -> {
                    if (action.startsWith("warp:")) {
                        String warpName = action.substring("warp:".length());
                        if (!teamWarpExists(teamKey, warpName)) {
                            return;
                        }
                        if (!checkCooldown(player)) {
                            return;
                        }

                        Location destination = getTeamWarpLocation(teamKey, warpName);
                        if (destination != null) {
                            startTeamTeleport(player, destination);
                        }
                    }
                }
            }
        }
    }

    public boolean isFriendlyFireEnabled(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return true;
        }

        return getStorage().getBoolean("teams." + teamKey + ".pvp", true);
    }

    public void setFriendlyFireEnabled(String teamKey, boolean enabled) {
        if (teamKey == null || !teamExists(teamKey)) {
            return;
        }

        getStorage().set("teams." + teamKey + ".pvp", enabled);
        saveStorage();
    }

    public String getTeamMotd(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return null;
        }

        return getStorage().getString("teams." + teamKey + ".motd", "");
    }

    public void setTeamMotd(String teamKey, String motd) {
        if (teamKey == null || !teamExists(teamKey)) {
            return;
        }

        getStorage().set("teams." + teamKey + ".motd", motd == null || motd.isBlank() ? null : motd);
        saveStorage();
    }

    public Set<String> getTeamAllies(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return Collections.emptySet();
        }

        return new LinkedHashSet<>(getStorage().getStringList("teams." + teamKey + ".allies"));
    }

    public void setTeamAllies(String teamKey, Set<String> allies) {
        if (teamKey == null || !teamExists(teamKey)) {
            return;
        }

        List<String> values = allies == null ? new ArrayList<>() : allies.stream()
                .filter(value -> value != null && !value.isBlank())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        getStorage().set("teams." + teamKey + ".allies", values);
    }

    public boolean hasAlly(String teamKey, String allyTeamKey) {
        return teamKey != null
                && allyTeamKey != null
                && !teamKey.equalsIgnoreCase(allyTeamKey)
                && getTeamAllies(teamKey).contains(allyTeamKey);
    }

    public boolean requestAlly(Player requester, String targetTeamName) {
        if (requester == null || targetTeamName == null || targetTeamName.isBlank()) {
            return false;
        }

        String sourceTeamKey = getPlayerTeamKey(requester.getUniqueId());
        if (sourceTeamKey == null) {
            return false;
        }

        String targetTeamKey = getTeamKey(targetTeamName);
        if (!teamExists(targetTeamKey) || sourceTeamKey.equalsIgnoreCase(targetTeamKey)) {
            return false;
        }
        if (hasAlly(sourceTeamKey, targetTeamKey)) {
            return false;
        }
        if (pendingAllyRequestExists(sourceTeamKey, targetTeamKey)) {
            return false;
        }

        long expiresAt = System.currentTimeMillis() + (inviteExpireSeconds * 1000L);
        getStorage().set("ally-requests." + targetTeamKey + "." + sourceTeamKey + ".from-team", sourceTeamKey);
        getStorage().set("ally-requests." + targetTeamKey + "." + sourceTeamKey + ".requested-by", requester.getUniqueId().toString());
        getStorage().set("ally-requests." + targetTeamKey + "." + sourceTeamKey + ".expires-at", expiresAt);
        saveStorage();

        sendAllyRequestMessage(requester, sourceTeamKey, targetTeamKey, inviteExpireSeconds);
        return true;
    }

    public boolean acceptAllyRequest(String teamKey, UUID playerUUID) {
        if (teamKey == null || playerUUID == null) {
            return false;
        }

        List<String> pendingKeys = getPendingAllyRequestKeys(teamKey);
        if (pendingKeys.isEmpty()) {
            return false;
        }

        String sourceTeamKey = pendingKeys.get(0);
        removePendingAllyRequest(sourceTeamKey, teamKey);

        Set<String> sourceAllies = new LinkedHashSet<>(getTeamAllies(sourceTeamKey));
        Set<String> targetAllies = new LinkedHashSet<>(getTeamAllies(teamKey));
        sourceAllies.add(teamKey);
        targetAllies.add(sourceTeamKey);
        setTeamAllies(sourceTeamKey, sourceAllies);
        setTeamAllies(teamKey, targetAllies);
        saveStorage();
        return true;
    }

    public boolean denyAllyRequest(String teamKey, UUID playerUUID) {
        if (teamKey == null || playerUUID == null) {
            return false;
        }

        List<String> pendingKeys = getPendingAllyRequestKeys(teamKey);
        if (pendingKeys.isEmpty()) {
            return false;
        }

        String sourceTeamKey = pendingKeys.get(0);
        removePendingAllyRequest(sourceTeamKey, teamKey);
        saveStorage();
        return true;
    }

    public boolean removeAlly(String teamKey, String allyTeamKey) {
        if (teamKey == null || allyTeamKey == null || !teamExists(teamKey) || !teamExists(allyTeamKey)) {
            return false;
        }

        if (!hasAlly(teamKey, allyTeamKey)) {
            return false;
        }

        Set<String> allies = new LinkedHashSet<>(getTeamAllies(teamKey));
        allies.remove(allyTeamKey);
        setTeamAllies(teamKey, allies);

        Set<String> reverseAllies = new LinkedHashSet<>(getTeamAllies(allyTeamKey));
        reverseAllies.remove(teamKey);
        setTeamAllies(allyTeamKey, reverseAllies);
        saveStorage();
        return true;
    }

    public void sendTeamUnallyAlert(String teamKey, String allyTeamKey) {
        if (teamKey == null || allyTeamKey == null || !teamExists(teamKey) || !teamExists(allyTeamKey)) {
            return;
        }

        String teamDisplay = getTeamDisplayName(teamKey);
        String allyDisplay = getTeamDisplayName(allyTeamKey);
        String titleText = LegacyComponentSerializer.legacySection().serialize(Component.text("You're No Longer Allied With", NamedTextColor.GOLD));
        Sound warningSound = Sound.ENTITY_ENDER_DRAGON_GROWL;

        for (String targetTeamKey : List.of(teamKey, allyTeamKey)) {
            String otherTeamDisplay = targetTeamKey.equals(teamKey) ? allyDisplay : teamDisplay;
            String subtitleText = LegacyComponentSerializer.legacySection().serialize(Component.text("No longer allied with " + otherTeamDisplay, NamedTextColor.DARK_GRAY));
            for (Player player : getOnlineTeamPlayers(targetTeamKey)) {
                if (allyWarningTitleEnabled) {
                    player.sendTitle(titleText, subtitleText, 10, 70, 20);
                }
                if (allyWarningSoundEnabled) {
                    player.playSound(player.getLocation(), warningSound, 1.0f, 1.0f);
                }
            }
        }
    }

    public List<String> getPendingAllyRequestKeys(String teamKey) {
        if (teamKey == null || !teamExists(teamKey) || getStorage() == null || !getStorage().contains("ally-requests." + teamKey)) {
            return Collections.emptyList();
        }

        return getStorage().getConfigurationSection("ally-requests." + teamKey).getKeys(false).stream()
                .filter(requestKey -> getStorage().contains("ally-requests." + teamKey + "." + requestKey + ".expires-at"))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    private boolean pendingAllyRequestExists(String sourceTeamKey, String targetTeamKey) {
        return sourceTeamKey != null
                && targetTeamKey != null
                && getStorage() != null
                && getStorage().contains("ally-requests." + targetTeamKey + "." + sourceTeamKey + ".expires-at");
    }

    private void removePendingAllyRequest(String sourceTeamKey, String targetTeamKey) {
        if (sourceTeamKey == null || targetTeamKey == null || getStorage() == null) {
            return;
        }

        getStorage().set("ally-requests." + targetTeamKey + "." + sourceTeamKey, null);
    }

    private void pruneExpiredAllyRequests() {
        if (getStorage() == null || !getStorage().contains("ally-requests")) {
            return;
        }

        boolean changed = false;
        long now = System.currentTimeMillis();
        for (String targetTeamKey : new LinkedHashSet<>(getStorage().getConfigurationSection("ally-requests").getKeys(false))) {
            for (String sourceTeamKey : new LinkedHashSet<>(getStorage().getConfigurationSection("ally-requests." + targetTeamKey).getKeys(false))) {
                long expiresAt = getStorage().getLong("ally-requests." + targetTeamKey + "." + sourceTeamKey + ".expires-at", 0L);
                if (expiresAt > 0L && now >= expiresAt) {
                    getStorage().set("ally-requests." + targetTeamKey + "." + sourceTeamKey, null);
                    changed = true;
                }
            }
        }

        if (changed) {
            saveStorage();
        }
    }

    private void sendAllyRequestMessage(Player requester, String sourceTeamKey, String targetTeamKey, int secondsRemaining) {
        if (requester == null || sourceTeamKey == null || targetTeamKey == null) {
            return;
        }

        String targetTeamDisplay = getTeamDisplayName(targetTeamKey);
        String sourceTeamDisplay = getTeamDisplayName(sourceTeamKey);

        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            String playerTeamKey = getPlayerTeamKey(onlinePlayer.getUniqueId());
            if (playerTeamKey == null || !playerTeamKey.equalsIgnoreCase(targetTeamKey)) {
                continue;
            }

            String bodyRaw = getMessages().getString("messages.team-ally-request-body", "<yellow><team> wants to ally with <target>.</yellow>");
            String footerRaw = getMessages().getString("messages.team-ally-request-expires", "<gray>Request expires in <seconds> seconds.</gray>")
                    .replace("<seconds>", String.valueOf(secondsRemaining));

            Component body = MiniMessage.miniMessage().deserialize(bodyRaw,
                    Placeholder.unparsed("team", sourceTeamDisplay == null ? "" : sourceTeamDisplay),
                    Placeholder.unparsed("target", targetTeamDisplay == null ? "" : targetTeamDisplay));
            Component footer = MiniMessage.miniMessage().deserialize(footerRaw);

            Component accept = MiniMessage.miniMessage().deserialize(getMessages().getString("messages.team-ally-button-accept", "<green><bold>[✔ ACCEPT]</bold></green>"))
                .hoverEvent(HoverEvent.showText(MiniMessage.miniMessage().deserialize(getMessages().getString("messages.team-ally-button-accept-hover", "<white>Accept ally request</white>"))))
                .clickEvent(ClickEvent.runCommand("/team ally accept"));

            Component deny = MiniMessage.miniMessage().deserialize(getMessages().getString("messages.team-ally-button-deny", "<red><bold>[✖ DENY]</bold></red>"))
                .hoverEvent(HoverEvent.showText(MiniMessage.miniMessage().deserialize(getMessages().getString("messages.team-ally-button-deny-hover", "<white>Deny ally request</white>"))))
                .clickEvent(ClickEvent.runCommand("/team ally deny"));

            onlinePlayer.sendMessage(Component.empty()
                    .append(MiniMessage.miniMessage().deserialize(getMessages().getString("messages.team-invite-header", "<gold>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</gold>")))
                    .append(Component.newline())
                    .append(body)
                    .append(Component.newline())
                    .append(accept)
                    .append(Component.text("     "))
                    .append(deny)
                    .append(Component.newline())
                    .append(footer));
        }
    }
}
