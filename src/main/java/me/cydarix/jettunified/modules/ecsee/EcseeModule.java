/*
 * Lets a player open an editable copy of another player's ender chest through /ecsee; the GUI is a
 * separate inventory, never the real chest. For an online target the copy is filled from the real
 * chest, refreshed by a repeating task, and copied back when the viewer closes or quits, the
 * target quits, or the module disables. For an offline target the copy is loaded from the "ecsee"
 * section of the echest module's YAML storage, and slots saved there are applied to the real chest
 * once the target is online again. Sessions live in one concurrent map keyed by viewer UUID,
 * shared by the command, the listener callbacks and the sync task.
 */
package me.cydarix.jettunified.modules.ecsee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.BaseModule;
import me.cydarix.jettunified.modules.echest.EnderChestModule;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class EcseeModule extends BaseModule {

    private final EcseeCommand ecseeCommand;
    private final EcseeListener ecseeListener;
    /**
     * Keyed by viewer UUID, so each viewer has at most one session; opening another chest replaces
     * the earlier entry.
     */
    private final Map<UUID, EcseeSession> activeSessions = new ConcurrentHashMap<>();
    /**
     * Looked up on enable and may be null; every use checks it, falling back to 27 slots, the
     * vanilla ender chest and no offline storage.
     */
    private EnderChestModule echestModule;
    private boolean allowSelf;
    private boolean allowOffline;
    private String guiTitle;

    public EcseeModule(JettUnified plugin) {
        super(plugin, "ecsee", true);
        setDisplayName("EcSee");
        setDescription("View and edit player ender chests.");
        setCommands(Collections.singletonList("/ecsee"));
        setIcon(Material.ENDER_CHEST);
        setPermission("jettunified.ecsee");
        setConfigPath("modules.ecsee");

        ecseeCommand = new EcseeCommand(plugin, this);
        ecseeListener = new EcseeListener(plugin, this);
    }

    @Override
    protected void onEnable() {
        loadSettings();
        echestModule = (EnderChestModule) plugin.getModuleManager().getModule("echest");
        plugin.getCommandManager().registerCommand("ecsee", ecseeCommand, "jettunified.ecsee");
        org.bukkit.Bukkit.getPluginManager().registerEvents(ecseeListener, plugin);
        startSyncTask();
    }

    @Override
    protected void onDisable() {
        // Sessions are written back before the echest data is flushed so their edits reach the
        // file; the map is cleared only afterwards because closeAllSessions leaves its entries in
        // place.
        closeAllSessions();
        if (echestModule != null) {
            echestModule.flushEnderChestData();
        }
        plugin.getCommandManager().unregisterCommand("ecsee");
        HandlerList.unregisterAll(ecseeListener);
        activeSessions.clear();
    }

    @Override
    protected void onReload() {
        loadSettings();
    }

    /**
     * Defaults are set first so a reload without a config section resets to them rather than
     * keeping old values.
     */
    private void loadSettings() {
        allowSelf = false;
        allowOffline = true;
        guiTitle = "Ender Chest of <player>";
        if (getConfig() != null) {
            allowSelf = getConfig().getBoolean("allow-self", false);
            allowOffline = getConfig().getBoolean("allow-offline", true);
            guiTitle = getConfig().getString("gui-title", guiTitle);
        }
    }

    /**
     * Runs on the main thread every 20 ticks after a 20-tick delay, copying real chest into GUI;
     * any GUI change not yet in the real chest is replaced. Sessions mid-click are skipped so the
     * click is not overwritten, and offline sessions have no real chest to read.
     */
    private void startSyncTask() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (EcseeSession session : activeSessions.values()) {
                if (session.isProcessingClick() || !session.isOnline()) {
                    continue;
                }
                Player target = Bukkit.getPlayer(session.getTargetUuid());
                if (target != null && target.isOnline()) {
                    syncEnderChestToGui(session, target);
                }
            }
        }, 20L, 20L);
    }

    /**
     * Without the echest module the vanilla size of 27 slots is used.
     */
    public int getEnderChestSize() {
        if (echestModule != null) {
            return echestModule.getConfiguredSize();
        }
        return 27;
    }

    public Inventory getEnderChestInventory(final Player target) {
        if (echestModule != null) {
            return echestModule.getOrCreateSizedEnderChest(target);
        }
        return target.getEnderChest();
    }

    /**
     * Chooses the path by whether Bukkit currently reports the target online, so a target who
     * joined after the command was typed still gets the live view.
     */
    public void openEcsee(Player viewer, UUID targetUuid, String targetName) {
        Player target = Bukkit.getPlayer(targetUuid);
        if (target != null && target.isOnline()) {
            openOnlineEcsee(viewer, target);
        } else {
            openOfflineEcsee(viewer, targetUuid, targetName);
        }
    }

    private void openOnlineEcsee(Player viewer, Player target) {
        int size = getEnderChestSize();
        Inventory realEC = getEnderChestInventory(target);
        // No session is created and nothing opens when the chest can't be obtained.
        if (realEC == null) return;

        Inventory gui = buildOnlineGui(target, realEC, size);

        EcseeSession session = new EcseeSession(
                viewer.getUniqueId(), target.getUniqueId(), target.getName(), true, gui
        );
        activeSessions.put(viewer.getUniqueId(), session);
        viewer.openInventory(gui);
    }

    private void openOfflineEcsee(Player viewer, UUID targetUuid, String targetName) {
        int size = getEnderChestSize();
        Inventory gui = buildOfflineGui(targetUuid, targetName, size);

        EcseeSession session = new EcseeSession(
                viewer.getUniqueId(), targetUuid, targetName, false, gui
        );
        activeSessions.put(viewer.getUniqueId(), session);
        viewer.openInventory(gui);
    }

    private Inventory buildOnlineGui(Player target, Inventory realEC, int size) {
        // The player name is substituted before MiniMessage parsing, so both "<player>" in the
        // configured title and any tags in the name are parsed together.
        Inventory gui = Bukkit.createInventory(null, size,
                MiniMessage.miniMessage().deserialize(guiTitle.replace("<player>", target.getName()))
        );
        for (int i = 0; i < size; i++) {
            gui.setItem(i, realEC.getItem(i));
        }
        return gui;
    }

    private Inventory buildOfflineGui(UUID targetUuid, String targetName, int size) {
        Inventory gui = Bukkit.createInventory(null, size,
                MiniMessage.miniMessage().deserialize(guiTitle.replace("<player>", targetName))
        );
        // Null means nothing is stored for this player, which leaves the GUI empty.
        ItemStack[] contents = loadOfflineEnderChest(targetUuid, size);
        if (contents != null) {
            for (int i = 0; i < size && i < contents.length; i++) {
                gui.setItem(i, contents[i]);
            }
        }
        return gui;
    }

    private void syncEnderChestToGui(EcseeSession session, Player target) {
        Inventory gui = session.getGui();
        Inventory realEC = getEnderChestInventory(target);
        if (realEC == null) return;
        int size = getEnderChestSize();
        for (int i = 0; i < size; i++) {
            gui.setItem(i, realEC.getItem(i));
        }
    }

    /**
     * Copies the GUI into the real chest and does nothing unless the target is online. For sizes
     * above 27 the echest module's sized chest is persisted before saving; with 27 or fewer only
     * the save runs.
     */
    public void applyGuiToRealEnderChest(EcseeSession session) {
        Player target = Bukkit.getPlayer(session.getTargetUuid());
        if (target == null || !target.isOnline()) {
            return;
        }
        Inventory gui = session.getGui();
        Inventory realEC = getEnderChestInventory(target);
        if (realEC == null) return;
        int size = getEnderChestSize();
        for (int i = 0; i < size; i++) {
            realEC.setItem(i, gui.getItem(i));
        }
        if (echestModule != null && size > 27) {
            echestModule.persistSizedEnderChest(target);
            echestModule.saveEnderChestData();
        } else if (echestModule != null) {
            echestModule.saveEnderChestData();
        }
    }

    public void closeSession(Player viewer) {
        // Removing first means later events no longer find this session; an offline session writes
        // nothing here.
        EcseeSession session = activeSessions.remove(viewer.getUniqueId());
        if (session == null) return;

        if (session.isOnline()) {
            applyGuiToRealEnderChest(session);
        }
    }

    public void closeAllSessions() {
        // Entries are not removed, so onDisable clears the map afterwards; iterating a
        // ConcurrentHashMap stays valid even if entries disappear during the loop.
        for (EcseeSession session : activeSessions.values()) {
            Player viewer = Bukkit.getPlayer(session.getViewerUuid());
            if (viewer != null && viewer.isOnline()) {
                viewer.closeInventory();
            }
            if (session.isOnline()) {
                applyGuiToRealEnderChest(session);
            }
        }
    }

    /**
     * For each session on the quitting player, the GUI is applied to the real chest and the result
     * is snapshotted into offline storage with ecseeSize equal to the chest size, so the session
     * keeps its contents as pending offline changes. With two viewers, the second apply overwrites
     * the first.
     */
    public void onTargetQuit(UUID targetUuid) {
        for (EcseeSession session : activeSessions.values()) {
            if (!session.getTargetUuid().equals(targetUuid)) continue;

            if (session.isOnline()) {
                applyGuiToRealEnderChest(session);

                Player target = Bukkit.getPlayer(targetUuid);
                // The snapshot is written only if Bukkit still returns the target as online at
                // this point.
                if (target != null && target.isOnline()) {
                    Inventory realEC = getEnderChestInventory(target);
                    if (realEC != null) {
                        saveOfflineEnderChestFromInventory(targetUuid, realEC, getEnderChestSize());
                    }
                }
            }
            session.setOnline(false);

            Player viewer = Bukkit.getPlayer(session.getViewerUuid());
            if (viewer != null && viewer.isOnline()) {
                sendMessage(viewer, "messages.target-disconnected", "player", session.getTargetName());
            }
        }
    }

    public void onTargetJoin(UUID targetUuid) {
        boolean applied = false;
        // Iterates a copy of the sessions, so map changes during the loop don't affect it.
        for (EcseeSession session : new java.util.ArrayList<>(activeSessions.values())) {
            if (!session.getTargetUuid().equals(targetUuid)) continue;
            if (session.isOnline()) continue;

            Player target = Bukkit.getPlayer(targetUuid);
            if (target == null || !target.isOnline()) continue;

            // Stored offline changes are applied once per join even when several viewers wait on
            // this target; applyOfflineChanges also deletes them after applying.
            if (!applied) {
                applyOfflineChanges(targetUuid);
                applied = true;
            }

            Inventory realEC = getEnderChestInventory(target);
            if (realEC != null) {
                // Each waiting session gets a fresh GUI built from the now-updated real chest; if
                // the chest is unavailable the old offline GUI stays but the session is still
                // marked online.
                session.setGui(buildOnlineGui(target, realEC, getEnderChestSize()));
            }
            session.setOnline(true);

            Player viewer = Bukkit.getPlayer(session.getViewerUuid());
            if (viewer != null && viewer.isOnline()) {
                sendMessage(viewer, "messages.target-reconnected", "player", session.getTargetName());
                if (session.getGui() != null) {
                    viewer.openInventory(session.getGui());
                }
            }
        }
    }

    public void onViewerQuit(UUID viewerUuid) {
        // Same write-back as closeSession, but keyed by UUID for a viewer who is leaving.
        EcseeSession session = activeSessions.remove(viewerUuid);
        if (session == null) return;

        if (session.isOnline()) {
            applyGuiToRealEnderChest(session);
        }
    }

    /**
     * Null when the echest module is absent, which turns every offline save into a no-op and every
     * offline load into null.
     */
    private YamlConfiguration getEchestStorage() {
        if (echestModule != null) {
            return echestModule.getStorage();
        }
        return null;
    }

    /**
     * Writes each slot to enderchest.<uuid>.ecsee.<slot> without setting ecseeSize, so
     * applyOfflineChanges later treats the whole current chest size as covered.
     */
    public void saveOfflineEnderChest(UUID playerUuid, Inventory gui) {
        YamlConfiguration storage = getEchestStorage();
        if (storage == null) return;
        
        int size = gui.getSize();
        String path = "enderchest." + playerUuid.toString() + ".ecsee";
        
        for (int i = 0; i < size; i++) {
            storage.set(path + "." + i, gui.getItem(i));
        }
        
        if (echestModule != null) {
            echestModule.saveEnderChestData();
        }
    }

    public void saveOfflineEnderChestFromInventory(UUID playerUuid, Inventory inventory, int size) {
        YamlConfiguration storage = getEchestStorage();
        if (storage == null) return;

        String path = "enderchest." + playerUuid.toString() + ".ecsee";
        for (int i = 0; i < size; i++) {
            storage.set(path + "." + i, inventory.getItem(i));
        }
        // Records how many slots the snapshot covers; applyOfflineChanges overwrites only that
        // many.
        storage.set("enderchest." + playerUuid.toString() + ".ecseeSize", size);

        if (echestModule != null) {
            echestModule.saveEnderChestData();
        }
    }

    /**
     * Rejects slots outside 0 to size-1 of the current chest size. AIR is stored as null, which
     * removes that key from the YAML, and it loads back as an empty slot. Coverage is clamped at 0
     * and replaces any earlier value: with coverage 27 and a 54-slot chest, only slots 0 to 26 are
     * applied on join.
     */
    public void saveOfflineSlot(UUID playerUuid, int slot, org.bukkit.inventory.ItemStack item, int coverage) {
        YamlConfiguration storage = getEchestStorage();
        if (storage == null || playerUuid == null)
        {
            return;
        }
        int size = getEnderChestSize();
        if (slot < 0 || slot >= size)
        {
            return;
        }

        if (item != null && item.getType() == Material.AIR) {
            item = null;
        }

        String base = "enderchest." + playerUuid.toString();
        storage.set(base + ".ecsee." + slot, item);
        storage.set(base + ".ecseeSize", Math.max(0, coverage));

        if (echestModule != null) {
            echestModule.saveEnderChestData();
        }
    }

    /**
     * Batch form of saveOfflineSlot with one save at the end; out-of-range slots are skipped
     * silently, and an empty map returns before touching ecseeSize.
     */
    public void saveOfflineSlots(UUID playerUuid, java.util.Map<Integer, org.bukkit.inventory.ItemStack> slots, int coverage) {
        YamlConfiguration storage = getEchestStorage();
        if (storage == null || playerUuid == null || slots == null || slots.isEmpty())
        {
            return;
        }
        int size = getEnderChestSize();
        String base = "enderchest." + playerUuid.toString();
        for (java.util.Map.Entry<Integer, org.bukkit.inventory.ItemStack> entry : slots.entrySet()) {
            int slot = entry.getKey();
            if (slot < 0 || slot >= size) continue;
            org.bukkit.inventory.ItemStack item = entry.getValue();
            if (item != null && item.getType() == Material.AIR) {
                item = null;
            }
            storage.set(base + ".ecsee." + slot, item);
        }
        storage.set(base + ".ecseeSize", Math.max(0, coverage));

        if (echestModule != null) {
            echestModule.saveEnderChestData();
        }
    }

    /**
     * Returns null when there is no storage or no ecsee section; otherwise an array of exactly
     * size entries, with missing slots left null.
     */
    public ItemStack[] loadOfflineEnderChest(UUID playerUuid, int size) {
        YamlConfiguration storage = getEchestStorage();
        if (storage == null) return null;
        
        String path = "enderchest." + playerUuid.toString() + ".ecsee";
        if (!storage.contains(path)) return null;
        
        ItemStack[] contents = new ItemStack[size];
        for (int i = 0; i < size; i++) {
            contents[i] = loadItemFromStorage(storage, path + "." + i);
        }
        return contents;
    }

    /**
     * Applies pending offline slots to a now-online target, then deletes them so they apply once.
     * If the target is offline it returns before deleting, so the data waits for the next call.
     */
    public void applyOfflineChanges(UUID playerUuid) {
        YamlConfiguration storage = getEchestStorage();
        if (storage == null) return;

        String base = "enderchest." + playerUuid.toString();
        String path = base + ".ecsee";
        if (!storage.contains(path)) {
            return;
        }

        Player target = Bukkit.getPlayer(playerUuid);
        if (target == null || !target.isOnline()) return;

        int size = getEnderChestSize();
        int coverage = storage.getInt(base + ".ecseeSize", size);
        // Example: size 54 with stored coverage 27 gives 27, so slots 0 to 26 are overwritten and
        // 27 to 53 keep their live items; missing coverage defaults to the full size, and a
        // negative one becomes 0.
        int authoritative = Math.min(size, Math.max(0, coverage));

        Inventory realEC = getEnderChestInventory(target);
        if (realEC == null) return;

        for (int i = 0; i < authoritative; i++) {
            ItemStack item = loadItemFromStorage(storage, path + "." + i);
            realEC.setItem(i, item);
        }
        if (echestModule != null && size > 27) {
            echestModule.persistSizedEnderChest(target);
        }
        storage.set(path, null);
        storage.set(base + ".ecseeSize", null);
        if (echestModule != null) {
            echestModule.saveEnderChestData();
        }
    }

    /**
     * Does nothing while any session targets this player, leaving the pending data to onTargetJoin
     * so it is not applied twice.
     */
    public void restorePendingOfflineEnderChest(Player player) {
        if (player == null || !player.isOnline()) return;

        for (EcseeSession s : activeSessions.values()) {
            if (s.getTargetUuid().equals(player.getUniqueId())) return;
        }
        applyOfflineChanges(player.getUniqueId());
    }

    /**
     * Accepts both an ItemStack object and a configuration section, which is rebuilt with
     * ItemStack.deserialize; any other value yields null.
     */
    private ItemStack loadItemFromStorage(YamlConfiguration storage, String path) {
        if (!storage.contains(path)) return null;
        Object raw = storage.get(path);
        if (raw instanceof ItemStack) {
            return (ItemStack) raw;
        }
        ConfigurationSection section = storage.getConfigurationSection(path);
        if (section != null) {
            return ItemStack.deserialize(section.getValues(true));
        }
        return null;
    }

    public EcseeSession getSession(UUID viewerUuid) {
        return activeSessions.get(viewerUuid);
    }

    /**
     * Read-only view that still reflects later additions and removals.
     */
    public Map<UUID, EcseeSession> getActiveSessions() {
        return Collections.unmodifiableMap(activeSessions);
    }

    /**
     * Linear scan comparing each session's current GUI with equals.
     */
    public boolean isGuiInventory(Inventory inventory) {
        if (inventory == null) return false;
        for (EcseeSession session : activeSessions.values()) {
            if (session.getGui() != null && session.getGui().equals(inventory)) {
                return true;
            }
        }
        return false;
    }

    public EnderChestModule getEchestModule() {
        return echestModule;
    }

    public boolean isAllowSelf() {
        return allowSelf;
    }

    public boolean isAllowOffline() {
        return allowOffline;
    }

    public String getGuiTitle() {
        return guiTitle;
    }

    /**
     * Replacements come as key, value pairs; the key may be bare, <key> or {key}, and both {key}
     * and <key> placeholders are replaced. Example: ("player", "Steve") turns "{player}" and
     * "<player>" into Steve. A trailing unpaired element is ignored, and a missing or empty
     * message sends nothing.
     */
    public void sendMessage(Player player, String messageKey, String... replacements) {
        String raw = getMessages().getString(messageKey, "");
        if (raw == null || raw.isEmpty()) return;
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String rawKey = replacements[i];
            String value = replacements[i + 1];
            String bareKey = rawKey;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }

            raw = raw.replace("{" + bareKey + "}", value).replace("<" + bareKey + ">", value);
        }
        player.sendMessage(MiniMessage.miniMessage().deserialize(raw));
    }

    /**
     * Same substitution as the Player overload, for any command sender.
     */
    public void sendMessage(CommandSender sender, String messageKey, String... replacements) {
        String raw = getMessages().getString(messageKey, "");
        if (raw == null || raw.isEmpty()) return;
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String rawKey = replacements[i];
            String value = replacements[i + 1];
            String bareKey = rawKey;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }
            raw = raw.replace("{" + bareKey + "}", value).replace("<" + bareKey + ">", value);
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize(raw));
    }

    private static class EcseeCommand extends BaseCommand {

        private final EcseeModule module;

        public EcseeCommand(JettUnified plugin, EcseeModule module) {
            super(plugin, "ecsee");
            this.module = module;
        }

        @Override
        public String getPermission() {
            return "jettunified.ecsee";
        }

        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            // Relies on requiresPlayer() returning true for the cast.
            Player viewer = (Player) sender;

            if (args.length == 0) {
                sendMessage(sender, module.getMessages().getString("messages.usage",
                        "<yellow>Usage:</yellow> <white>/ecsee <aqua><player></aqua>"));
                return true;
            }

            String targetName = args[0];

            // Exact, case-insensitive name comparison, checked before any player lookup.
            if (targetName.equalsIgnoreCase(viewer.getName()) && !module.isAllowSelf()) {
                sendMessage(sender, module.getMessages().getString("messages.no-self",
                        "<red>You cannot inspect your own ender chest."));
                return true;
            }

            Player target = Bukkit.getPlayer(targetName);
            // Online targets open before the allow-offline setting is checked, so that setting
            // only limits players who are not online.
            if (target != null && target.isOnline()) {
                module.openEcsee(viewer, target.getUniqueId(), target.getName());
                sendMessage(sender, module.getMessages().getString("messages.opened",
                                "<green>Opened ender chest of <aqua>{player}</aqua>."),
                        "player", target.getName());
                return true;
            }
            
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
            // Names that have never joined are refused before the offline setting is considered.
            if (!offlinePlayer.hasPlayedBefore()) {
                sendMessage(sender, module.getMessages().getString("messages.player-not-found",
                                "<red>Player <aqua>{player}</aqua> has never joined this server."),
                        "player", targetName);
                return true;
            }

            if (!module.isAllowOffline()) {
                sendMessage(sender, module.getMessages().getString("messages.offline-not-allowed",
                        "<red>Offline ender chest inspection is not enabled."));
                return true;
            }

            // The typed name becomes the session's display name; openEcsee checks again whether
            // the target is online.
            module.openEcsee(viewer, offlinePlayer.getUniqueId(), targetName);
            sendMessage(sender, module.getMessages().getString("messages.offline-opened",
                            "<green>Opened offline ender chest of <aqua>{player}</aqua>."),
                    "player", targetName);
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // Completes only the first argument by case-insensitive prefix: online names first,
            // then offline names when allowed, skipping exact duplicates and offline players
            // without a known name.
            if (args.length != 1) return Collections.emptyList();
            String partial = args[0].toLowerCase();
            List<String> completions = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(partial)) {
                    completions.add(player.getName());
                }
            }
            if (module.isAllowOffline()) {
                for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
                    if (op.getName() != null && op.getName().toLowerCase().startsWith(partial)
                            && !completions.contains(op.getName())) {
                        completions.add(op.getName());
                    }
                }
            }
            return completions;
        }
    }
}
