package me.cydarix.jettunified.modules.teams;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.BaseModule;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class TeamsModule extends BaseModule {
    private static final String GUI_MAIN_TITLE = "Team Menu";
    private static final String GUI_WARPS_TITLE = "Team Warps";
    private static final String GUI_MEMBERS_TITLE = "Team Members";
    private static final String GUI_ALLIES_TITLE = "Team Allies";
    private static final String GUI_INFO_TITLE = "Team Info";
    private static final String GUI_LEAVE_TITLE = "Leave Team";
    private static final String GUI_SETTINGS_TITLE = "Owner Settings";
    private static final String GUI_MOTD_TITLE = "Team MOTD";

    private final NamespacedKey guiActionKey;

    private void setTeamMembers(String teamKey, Set<UUID> members) {
        if (teamKey == null) {
            return;
        }
        getStorage().set("teams." + teamKey + ".members", members.stream().map(UUID::toString).toList());
    }
    
    private Set<UUID> getTeamMembers(String teamKey) {
        List<String> raw = getStorage().getStringList("teams." + teamKey + ".members");
        return deserializeUuidList(raw);
    }
    
    private void setTeamRole(String teamKey, UUID playerUUID, TeamRole role) {
        if (teamKey == null || playerUUID == null) {
            return;
        }
        // Members carry no stored role entry
        if (role == null || role == TeamRole.MEMBER) {
            getStorage().set("teams." + teamKey + ".roles." + playerUUID.toString(), null);
        } else {
            getStorage().set("teams." + teamKey + ".roles." + playerUUID.toString(), role.name());
        }
    }
    
    private Set<UUID> deserializeUuidList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return Collections.emptySet();
        }
        Set<UUID> result = new LinkedHashSet<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            try {
                result.add(UUID.fromString(value));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }
    
    private String formatPlayerName(UUID playerUUID) {
        if (playerUUID == null) {
            return "Unknown";
        }
        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null) {
            return player.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerUUID);
        String name = offline.getName();
        return name != null ? name : playerUUID.toString();
    }
    
    // GUI system
    public void openTeamGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            sendMessage(player, "messages.team-not-in-team");
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_MAIN_TITLE));
        createGuiItem(inv, 10, Material.PLAYER_HEAD, ChatColor.GREEN + "Members", "members", ChatColor.GRAY + "View team members");
        createGuiItem(inv, 11, Material.SHIELD, ChatColor.AQUA + "Allies", "allies", ChatColor.GRAY + "View allied teams");
        createGuiItem(inv, 12, Material.RED_BED, ChatColor.GOLD + "Home", "home", ChatColor.GRAY + "Teleport to your team home");
        createGuiItem(inv, 13, Material.COMPASS, ChatColor.LIGHT_PURPLE + "Warps", "warps", ChatColor.GRAY + "Open team warps");
        createGuiItem(inv, 14, Material.DIAMOND_SWORD, ChatColor.RED + "PvP", "pvp", ChatColor.GRAY + "Toggle friendly fire");
        createGuiItem(inv, 15, Material.PAPER, ChatColor.YELLOW + "Team Info", "info", ChatColor.GRAY + "View team details");
        createGuiItem(inv, 16, Material.BARRIER, ChatColor.RED + "Leave Team", "leave", ChatColor.GRAY + "Leave the team");
        createGuiItem(inv, 17, Material.BOOK, ChatColor.YELLOW + "MOTD", "motd", ChatColor.GRAY + "View the team MOTD");
        if (isTeamOwner(player.getUniqueId(), teamKey)) {
            createGuiItem(inv, 18, Material.REPEATER, "Settings", "settings");
        }
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Close", "close", ChatColor.GRAY + "Close this menu");
        player.openInventory(inv);
    }
    
    private void openTeamWarpsGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_WARPS_TITLE));
        Set<String> warps = getTeamWarpNames(teamKey);
        int slot = 0;
        for (String warp : warps.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList()) {
            if (slot >= 25) {
                break;
            }
            createGuiItem(inv, slot, Material.ENDER_PEARL, ChatColor.LIGHT_PURPLE + warp, "warp:" + warp, ChatColor.GRAY + "Click to teleport");
            slot++;
        }
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    private void openTeamMembersGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_MEMBERS_TITLE));
        int slot = 0;
        for (UUID memberUUID : getTeamMembers(teamKey)) {
            if (slot >= 25) {
                break;
            }
            String name = ChatColor.GREEN + formatPlayerName(memberUUID);
            createGuiItem(inv, slot, Material.PLAYER_HEAD, name, isTeamOwner(memberUUID, teamKey) ? "Owner" : isTeamAdmin(memberUUID, teamKey) ? "Admin" : "Member");
            slot++;
        }
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    private void openTeamAlliesGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_ALLIES_TITLE));
        int slot = 0;
        for (String allyKey : getTeamAllies(teamKey).stream().sorted(String.CASE_INSENSITIVE_ORDER).toList()) {
            if (slot >= 25) {
                break;
            }
            createGuiItem(inv, slot, Material.SHIELD, ChatColor.AQUA + getTeamDisplayName(allyKey), "Allied team");
            slot++;
        }
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    private void openTeamInfoGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_INFO_TITLE));
        createGuiItem(inv, 0, Material.NAME_TAG, ChatColor.YELLOW + "Owner", "owner", ChatColor.WHITE + formatPlayerName(getTeamOwnerUUID(teamKey)));
        createGuiItem(inv, 1, Material.IRON_SWORD, (isFriendlyFireEnabled(teamKey) ? ChatColor.GREEN : ChatColor.RED) + "PvP", "pvp-info", ChatColor.GRAY + "Current Status:",
                isFriendlyFireEnabled(teamKey) ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled");
        createGuiItem(inv, 2, Material.RED_BED, ChatColor.GOLD + "Home", "home-info", ChatColor.GRAY + (hasTeamHome(teamKey) ? "Set" : "Not Set"));
        createGuiItem(inv, 3, Material.COMPASS, ChatColor.LIGHT_PURPLE + "Warps", "warps-info", ChatColor.GRAY + String.valueOf(getTeamWarpNames(teamKey).size()));
        createGuiItem(inv, 4, Material.SHIELD, ChatColor.AQUA + "Allies", "allies-info", ChatColor.GRAY + String.valueOf(getTeamAllies(teamKey).size()));
        createGuiItem(inv, 5, Material.BOOK, ChatColor.YELLOW + "MOTD", "motd-info", ChatColor.GRAY + (getTeamMotd(teamKey) != null && !getTeamMotd(teamKey).isBlank() ? getTeamMotd(teamKey) : "Not set"));
        createGuiItem(inv, 6, Material.DARK_OAK_DOOR, ChatColor.GRAY + "Privacy", "privacy-info", ChatColor.GRAY + (isTeamOpen(teamKey) ? "Open" : "Invite Only"));
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    private void openLeaveConfirmGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_LEAVE_TITLE));
        createGuiItem(inv, 11, Material.LIME_CONCRETE, ChatColor.RED + "Confirm Leave", "confirm-leave", ChatColor.GRAY + "Leave this team");
        createGuiItem(inv, 26, Material.RED_CONCRETE, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    private void openOwnerSettingsGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null || !isTeamOwner(player.getUniqueId(), teamKey)) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_SETTINGS_TITLE));
        createGuiItem(inv, 11, Material.DIAMOND_SWORD,
                (isFriendlyFireEnabled(teamKey) ? ChatColor.GREEN : ChatColor.RED) + "PvP",
                "toggle-pvp", ChatColor.GRAY + "Currently " + (isFriendlyFireEnabled(teamKey) ? "enabled" : "disabled"));
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    private void openMotdGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_MOTD_TITLE));
        String motd = getTeamMotd(teamKey);
        createGuiItem(inv, 13, Material.BOOK, ChatColor.YELLOW + "Current MOTD", "motd", ChatColor.GRAY + (motd != null && !motd.isBlank() ? motd : "Not set"));
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    // Tags the item with its GUI action; without one, the action is derived from the display name
    private void createGuiItem(Inventory inventory, int slot, Material material, String name, String action, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && lore.length > 0) {
                meta.setLore(Arrays.stream(lore).filter(value -> value != null && !value.isBlank()).toList());
            }
            meta.getPersistentDataContainer().set(guiActionKey, PersistentDataType.STRING, action != null && !action.isBlank() ? action : name.toLowerCase(Locale.ROOT).replace(" ", "-"));
            item.setItemMeta(meta);
        }
        inventory.setItem(slot, item);
    }
    
    private String getGuiAction(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        String action = meta.getPersistentDataContainer().get(guiActionKey, PersistentDataType.STRING);
        return action == null ? null : action;
    }
    
    private static class TeamCommand extends BaseCommand {
        private final TeamsModule module;
        public TeamCommand(JettUnified plugin, TeamsModule module) {
            super(plugin, "team");
            this.module = module;
        }
        @Override
        public String getPermission() {
            return "jettunified.team";
        }
        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            module.pruneExpiredInvites();
            module.clearExpiredDisbandConfirmations();
            if (args.length == 0) {
                if (sender instanceof Player player) {
                    module.openTeamGui(player);
                } else {
                    module.sendMessage(sender, "messages.team-help");
                }
                return true;
            }
            String subcommand = args[0].toLowerCase(Locale.ROOT);
            return switch (subcommand) {
                case "help" -> handleHelp(sender);
                case "create" -> handleCreate(sender, args);
                case "disband" -> handleDisband(sender);
                case "list" -> handleList(sender);
                case "info" -> handleInfo(sender, args);
                case "join" -> handleJoin(sender, args);
                case "leave" -> handleLeave(sender);
                case "open" -> handleOpen(sender);
                case "sethome" -> handleSetHome(sender, args);
                case "delhome" -> handleDelHome(sender);
                case "home" -> handleHome(sender);
                case "invite" -> handleInvite(sender, args);
                case "accept" -> handleAccept(sender);
                case "deny" -> handleDeny(sender);
                case "kick" -> handleKick(sender, args);
                case "promote" -> handlePromote(sender, args);
                case "demote" -> handleDemote(sender, args);
                case "owner" -> handleOwner(sender, args);
                case "setwarp" -> handleSetWarp(sender, args);
                case "warp" -> handleWarp(sender, args);
                case "delwarp" -> handleDelWarp(sender, args);
                case "warps" -> handleWarps(sender);
                case "chat" -> handleChat(sender);
                case "chatspy" -> handleChatSpy(sender);
                case "title" -> handleTitle(sender, args);
                case "ally" -> handleAlly(sender, args);
                case "allies" -> handleAllies(sender);
                case "unally" -> handleUnally(sender, args);
                case "allychat" -> handleAllyChat(sender);
                case "pvp" -> handlePvp(sender);
                case "motd" -> handleMotd(sender, args);
                case "color" -> handleColor(sender, args);
                case "echest" -> handleEnderChest(sender);
                default -> { module.sendMessage(sender, "messages.team-help"); yield true; }
            };
        }
        
        private boolean handleHelp(CommandSender sender) {
            module.sendMessage(sender, "messages.team-help");
            return true;
        }
        
        private boolean handleCreate(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }
            if (!module.allowTeamCreation) {
                module.sendMessage(sender, "messages.team-create-disabled");
                return true;
            }
            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-create-usage");
                return true;
            }
            String teamName = args[1].trim();
            if (!module.isValidTeamName(teamName)) {
                module.sendMessage(sender, "messages.team-invalid-name");
                return true;
            }
            if (module.playerHasTeam(player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-already-in-team");
                return true;
            }
            if (module.teamExists(teamName)) {
                module.sendMessage(sender, "messages.team-already-exists", "<team>", teamName);
                return true;
            }
            if (module.createTeam(teamName, player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-created", "<team>", teamName);
            } else {
                module.sendMessage(sender, "messages.team-create-failed");
            }
            return true;
        }
        
        // First call arms a timed confirmation; a second call before it expires disbands the team
        private boolean handleDisband(CommandSender sender) {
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
                module.sendMessage(sender, "messages.team-not-owner");
                return true;
            }
            long now = System.currentTimeMillis();
            Long pendingUntil = module.pendingDisbandConfirmations.get(player.getUniqueId());
            if (pendingUntil != null && pendingUntil > now) {
                String teamDisplayName = module.getTeamDisplayName(teamKey);
                module.pendingDisbandConfirmations.remove(player.getUniqueId());
                if (module.disbandTeam(teamKey)) {
                    module.broadcastTeamMessage(teamKey, "messages.team-disbanded", "<team>", teamDisplayName);
                    module.sendMessage(player, "messages.team-disbanded", "<team>", teamDisplayName);
                } else {
                    module.sendMessage(sender, "messages.team-disband-failed");
                }
                return true;
            }
            module.pendingDisbandConfirmations.put(player.getUniqueId(), now + module.disbandConfirmSeconds * 1000L);
            module.sendMessage(sender, "messages.team-disband-confirm", "<seconds>", String.valueOf(module.disbandConfirmSeconds));
            return true;
        }

    }
}
