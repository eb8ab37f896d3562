/*
 * Runs the invsee feature, in which a viewer opens a 54-slot chest GUI that mirrors a target's
 * armor, offhand, hotbar and storage. Each view is tracked as an InvseeSession keyed by the
 * viewer's UUID. For an online target, the GUI is filled from the live PlayerInventory and
 * refreshed every two ticks by a scheduler task, and applyGuiToTarget writes GUI contents back.
 * For an offline target, the GUI is filled from a YAML section under inventories.<uuid> laid out
 * as 41 entries (0-3 helmet to boots, 4 offhand, 5-40 player slots 0-35), and slot edits are
 * written back there. SlotMapping supplies the GUI-to-player-slot table for both paths, and the
 * nested command parses /invsee and picks the path.
 */
package me.cydarix.jettunified.modules.invsee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.BaseModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class InvseeModule extends BaseModule {

    private final InvseeCommand invseeCommand;
    private final InvseeListener invseeListener;
    /**
     * Keyed by viewer UUID, so a viewer has at most one session and opening another replaces the
     * entry. Being a ConcurrentHashMap, iterating values while entries are put or removed does not
     * throw ConcurrentModificationException.
     */
    private final Map<UUID, InvseeSession> activeSessions = new ConcurrentHashMap<>();

    private boolean selfInvseeAllowed;
    private boolean offlineInspectionAllowed;
    private String guiTitle;

    /**
     * Six rows of nine, the same size SlotMapping uses for its lookup tables, which are indexed by
     * every loop over the GUI here.
     */
    public static final int GUI_SIZE = 54;

    public InvseeModule(JettUnified plugin) {
        super(plugin, "invsee", true);
        setDisplayName("InvSee");
        setDescription("View and modify player inventories.");
        setCommands(Collections.singletonList("/invsee"));
        setIcon(Material.CHEST);
        setPermission("jettunified.invsee");
        setConfigPath("modules.invsee");

        this.invseeCommand = new InvseeCommand(plugin, this);
        this.invseeListener = new InvseeListener(plugin, this);
    }

    /**
     * Bukkit task id of the refresh timer, or -1 while none is scheduled.
     */
    private int syncTaskId = -1;

    @Override
    protected void onEnable() {
        // Settings load before the command is registered, so the first /invsee already sees
        // configured values.
        loadSettings();
        plugin.getCommandManager().registerCommand("invsee", invseeCommand, "jettunified.invsee");
        Bukkit.getPluginManager().registerEvents(invseeListener, plugin);
        startSyncTask();
    }

    @Override
    protected void onDisable() {
        // The refresh timer is cancelled first so it does not touch sessions while they are being
        // closed.
        if (syncTaskId != -1) {
            Bukkit.getScheduler().cancelTask(syncTaskId);
            syncTaskId = -1;
        }
        closeAllSessions();
        // After sessions close, each online player's full inventory is written to storage, giving
        // offline inspection a snapshot to load later.
        Bukkit.getOnlinePlayers().forEach(this::saveFullInventory);
        plugin.getCommandManager().unregisterCommand("invsee");
        HandlerList.unregisterAll(invseeListener);
        // closeAllSessions closes viewer inventories but removes no entries itself, so the map is
        // cleared here.
        activeSessions.clear();
    }

    private void startSyncTask() {
        // A previous timer is cancelled so repeated enables do not leave two refresh tasks
        // running.
        if (syncTaskId != -1) {
            Bukkit.getScheduler().cancelTask(syncTaskId);
        }
        // Runs on the main thread 2 ticks after start and every 2 ticks after that, which is about
        // ten times a second at 20 TPS.
        syncTaskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Iterates a copy so sessions added or removed during the pass do not affect it.
            for (InvseeSession session : new ArrayList<>(activeSessions.values())) {
                // Offline sessions are skipped because their GUI shows stored data, and sessions
                // mid-click are skipped so a refresh does not overwrite an edit before it is
                // applied.
                if (!session.isOnline() || session.isProcessingClick()) continue;
                Player target = Bukkit.getPlayer(session.getTargetUuid());
                if (target != null && target.isOnline()) {
                    syncInventoryToGui(session, target.getInventory());
                }
            }
        }, 2L, 2L).getTaskId();
    }

    @Override
    protected void onReload() {
        loadSettings();
    }

    private void loadSettings() {
        // Defaults are reset first so a reload without config falls back to them instead of
        // keeping old values.
        selfInvseeAllowed = false;
        offlineInspectionAllowed = true;
        guiTitle = "Inventory of <player>";

        if (getConfig() != null) {
            selfInvseeAllowed = getConfig().getBoolean("allow-self-invsee", false);
            offlineInspectionAllowed = getConfig().getBoolean("allow-offline-inspection", true);
            // The current default is the fallback, so a missing key keeps the literal title
            // containing the <player> placeholder.
            guiTitle = getConfig().getString("gui-title", guiTitle);
        }
    }

    // === Public API ===

    public void openInvsee(Player viewer, UUID targetUuid, String targetName) {
        // Online status comes from a fresh UUID lookup, not from how the caller found the player.
        Player target = Bukkit.getPlayer(targetUuid);
        if (target != null && target.isOnline()) {
            openOnlineInvsee(viewer, target);
        } else {
            openOfflineInvsee(viewer, targetUuid, targetName);
        }
    }

    private void openOnlineInvsee(Player viewer, Player target) {
        Inventory gui = buildOnlineGui(target);
        // The session is stored with online=true, so the refresh task and applyGuiToTarget act on
        // it.
        InvseeSession session = new InvseeSession(viewer.getUniqueId(), target.getUniqueId(), target.getName(), true, gui);
        // The session is registered before the inventory opens, and any existing session for this
        // viewer is replaced.
        activeSessions.put(viewer.getUniqueId(), session);
        viewer.openInventory(gui);
    }

    private void openOfflineInvsee(Player viewer, UUID targetUuid, String targetName) {
        Inventory gui = buildOfflineGui(targetUuid, targetName);
        // With online=false the refresh task skips this session, so the GUI keeps the stored
        // contents.
        InvseeSession session = new InvseeSession(viewer.getUniqueId(), targetUuid, targetName, false, gui);
        activeSessions.put(viewer.getUniqueId(), session);
        viewer.openInventory(gui);
    }

    // === GUI Building ===

    private Inventory buildOnlineGui(Player target) {
        // The name is substituted into the raw title before MiniMessage parsing, so "Inventory of
        // <player>" becomes "Inventory of Alex" and any markup around the placeholder applies to
        // the name.
        Inventory gui = Bukkit.createInventory(null, GUI_SIZE,
                MiniMessage.miniMessage().deserialize(guiTitle.replace("<player>", target.getName())));
        // Fills the mapped slots from the live inventory, then paints the decoration panes.
        syncInventoryToGui(gui, target.getInventory());
        return gui;
    }

    private Inventory buildOfflineGui(UUID targetUuid, String targetName) {
        Inventory gui = Bukkit.createInventory(null, GUI_SIZE,
                MiniMessage.miniMessage().deserialize(guiTitle.replace("<player>", targetName)));
        // This is null when no storage is available or nothing was saved for this UUID, and then
        // the GUI shows only decoration.
        ItemStack[] contents = loadOfflineInventory(targetUuid);
        if (contents != null) {
            applyArrayToGui(gui, contents);
        }
        fillDecoration(gui);
        return gui;
    }

    public void syncInventoryToGui(InvseeSession session, PlayerInventory targetInv) {
        // The click flag is checked here as well as in the timer, so other callers also cannot
        // overwrite a GUI mid-edit.
        if (session.isProcessingClick()) return; // don't sync while player is actively clicking
        Inventory gui = session.getGui();
        if (gui == null) return;
        syncInventoryToGui(gui, targetInv);
    }

    private void syncInventoryToGui(Inventory gui, PlayerInventory targetInv) {
        // Each of the 41 mapped slots is copied by index; for example, GUI slot 3 reads player
        // slot 39 (helmet) and GUI slot 27 reads player slot 9.
        for (int guiSlot = 0; guiSlot < GUI_SIZE; guiSlot++) {
            SlotType type = SlotMapping.getType(guiSlot);
            if (type == SlotType.DECORATION) continue;
            int targetSlot = SlotMapping.getTargetSlot(guiSlot);
            // Empty player slots copy through as empty, which clears GUI slots whose item the
            // target has since moved.
            gui.setItem(guiSlot, targetInv.getItem(targetSlot));
        }
        // Decoration is repainted on every pass, so a pane taken out of the GUI returns on the
        // next refresh.
        fillDecoration(gui);
    }

    public void applyGuiToTarget(InvseeSession session) {
        Player target = Bukkit.getPlayer(session.getTargetUuid());
        // Only a live inventory is written, and the method returns without change when the target
        // is offline.
        if (target == null || !target.isOnline()) return;

        Inventory gui = session.getGui();
        if (gui == null) return;

        PlayerInventory targetInv = target.getInventory();
        for (int guiSlot = 0; guiSlot < GUI_SIZE; guiSlot++) {
            SlotType type = SlotMapping.getType(guiSlot);
            // Decoration slots map to player slot -1 and are skipped.
            if (type == SlotType.DECORATION) continue;
            int targetSlot = SlotMapping.getTargetSlot(guiSlot);
            ItemStack item = gui.getItem(guiSlot);
            // AIR stacks are turned into null so the player slot is cleared rather than holding an
            // AIR item.
            if (item != null && item.getType() == Material.AIR) item = null;
            // Every mapped slot is overwritten, including empty ones, so the GUI fully replaces
            // armor, offhand, hotbar and storage.
            targetInv.setItem(targetSlot, item);
        }
    }

    /**
     * Expects the 41-entry storage layout, and a shorter array fills only the slots its length
     * covers. For example, contents[3] (boots) goes to GUI slot 6, contents[5] to GUI slot 9, and
     * contents[14] to GUI slot 27.
     */
    public void applyArrayToGui(Inventory gui, ItemStack[] contents) {
        // Armor slots (bukkit index 36-39)
        if (contents.length > 0) gui.setItem(3, contents[0]);  // Helmet
        if (contents.length > 1) gui.setItem(4, contents[1]);  // Chestplate
        if (contents.length > 2) gui.setItem(5, contents[2]);  // Leggings
        if (contents.length > 3) gui.setItem(6, contents[3]);  // Boots
        // Offhand (bukkit index 40)
        if (contents.length > 4) gui.setItem(2, contents[4]);  // Offhand

        // Hotbar (bukkit index 0-8 → GUI row 2: slots 9-17)
        for (int i = 0; i < 9; i++) {
            // Storage indices 5-13 hold player slots 0-8.
            int idx = 5 + i;
            if (idx < contents.length) gui.setItem(9 + i, contents[idx]);
        }

        // Storage (bukkit index 9-35 → GUI rows 4-6: slots 27-53)
        for (int i = 0; i < 27; i++) {
            int idx = 14 + i;
            // Stops at the end of a short array; with 20 entries, storage fills only GUI slots
            // 27-32.
            if (idx >= contents.length) break;
            int row = i / 9;
            int col = i % 9;
            // 27 + row*9 + col equals 27 + i; for example, i=10 is row 1, column 1, which is GUI
            // slot 37.
            gui.setItem(27 + row * 9 + col, contents[idx]);
        }
    }

    private void fillDecoration(Inventory gui) {
        // One pane with an empty display name is built and set into every decoration slot, which
        // are 13 of the 54 (0, 1, 7, 8 and 18-26).
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        meta.displayName(Component.empty());
        pane.setItemMeta(meta);
        for (int slot = 0; slot < GUI_SIZE; slot++) {
            if (SlotMapping.isDecoration(slot)) {
                gui.setItem(slot, pane);
            }
        }
    }

    // === Session Management ===

    public void closeSession(Player viewer) {
        // Only the session entry is dropped here, and the viewer's open inventory is not touched.
        InvseeSession session = activeSessions.remove(viewer.getUniqueId());
        if (session == null) return;
    }

    public void closeAllSessions() {
        // Iterates a copy and closes the open inventory of each viewer who is online, leaving the
        // session entries in place.
        for (InvseeSession session : new ArrayList<>(activeSessions.values())) {
            Player viewer = Bukkit.getPlayer(session.getViewerUuid());
            if (viewer != null && viewer.isOnline()) {
                viewer.closeInventory();
            }
        }
        // Storage is written once, after the viewers' inventories are closed.
        saveStorage();
    }

    /**
     * Reads all 41 mapped GUI slots into storage order, the inverse of applyArrayToGui, and
     * ignores decoration slots.
     */
    public ItemStack[] extractArmorAndOffhand(Inventory gui) {
        ItemStack[] contents = new ItemStack[41];
        contents[0] = gui.getItem(3);  // helmet
        contents[1] = gui.getItem(4);  // chestplate
        contents[2] = gui.getItem(5);  // leggings
        contents[3] = gui.getItem(6);  // boots
        contents[4] = gui.getItem(2);  // offhand
        // hotbar
        for (int i = 0; i < 9; i++) {
            contents[5 + i] = gui.getItem(9 + i);
        }
        // storage
        for (int i = 0; i < 27; i++) {
            int row = i / 9;
            int col = i % 9;
            contents[14 + i] = gui.getItem(27 + row * 9 + col);
        }
        return contents;
    }

    // === Target Events ===

    public void onTargetQuit(UUID targetUuid) {
        // Several viewers may watch one target, so every matching session is marked offline; the
        // timer then stops syncing them and each GUI keeps its last contents.
        for (InvseeSession session : activeSessions.values()) {
            if (session.getTargetUuid().equals(targetUuid)) {
                session.setOnline(false);
                Player viewer = Bukkit.getPlayer(session.getViewerUuid());
                if (viewer != null && viewer.isOnline()) {
                    sendMessage(viewer, "messages.target-disconnected", "player", session.getTargetName());
                }
            }
        }
    }

    public void onTargetJoin(UUID targetUuid) {
        // Only sessions marked offline are revived, so a session that is already online is not
        // rebuilt.
        for (InvseeSession session : new ArrayList<>(activeSessions.values())) {
            if (session.getTargetUuid().equals(targetUuid) && !session.isOnline()) {
                session.setOnline(true);
                Player target = Bukkit.getPlayer(targetUuid);
                if (target != null && target.isOnline()) {
                    // Rebuild GUI as online
                    Inventory newGui = buildOnlineGui(target);
                    // setGui runs before openInventory, so isGuiInventory matches the new
                    // inventory from the moment it opens.
                    session.setGui(newGui);
                    Player viewer = Bukkit.getPlayer(session.getViewerUuid());
                    if (viewer != null && viewer.isOnline()) {
                        viewer.openInventory(newGui);
                    }
                }
            }
        }
    }

    public void onViewerQuit(UUID viewerUuid) {
        // Drops the viewer's session without saving anything.
        activeSessions.remove(viewerUuid);
    }

    // === Offline Inventory Storage ===

    public void saveOfflineInventory(UUID playerUuid, ItemStack[] contents) {
        // Writes each array entry under its index without saving the file, so a later saveStorage
        // call persists it. Keys beyond the array length are left as they were.
        YamlConfiguration storage = getStorage();
        if (storage == null) return;
        String path = "inventories." + playerUuid.toString();
        for (int i = 0; i < contents.length; i++) {
            storage.set(path + "." + i, contents[i]);
        }
    }

    /**
     * Immediately persist a single slot edit to offline storage.
     *
     * @param playerUuid the offline target
     * @param targetSlot Bukkit player slot (0-35 storage, 36-39 armor, 40 offhand)
     * @param item resulting item (null deletes)
     */
    public void saveOfflineSlot(UUID playerUuid, int targetSlot, ItemStack item) {
        YamlConfiguration storage = getStorage();
        if (storage == null || playerUuid == null) return;
        // AIR is stored as null, and setting null removes the key from the YAML section.
        if (item != null && item.getType() == Material.AIR) item = null;
        // Converts the player slot to storage order; for example, slot 36 (boots) is stored at
        // index 3 and slot 20 at index 25.
        storage.set("inventories." + playerUuid.toString() + "." + toStorageIndex(targetSlot), item);
        saveStorage();
    }

    /**
     * Batch variant of {@link #saveOfflineSlot} — writes every changed slot and
     * saves the file a single time.
     */
    public void saveOfflineSlots(UUID playerUuid, Map<Integer, ItemStack> targetSlots) {
        YamlConfiguration storage = getStorage();
        // A null or empty map returns before any write or save.
        if (storage == null || playerUuid == null || targetSlots == null || targetSlots.isEmpty()) return;

        String path = "inventories." + playerUuid.toString();
        for (Map.Entry<Integer, ItemStack> entry : targetSlots.entrySet()) {
            ItemStack item = entry.getValue();
            if (item != null && item.getType() == Material.AIR) item = null;
            storage.set(path + "." + toStorageIndex(entry.getKey()), item);
        }
        saveStorage();
    }

    /** Bukkit player slot → storage index (0-4 armor+offhand, 5+ inventory). */
    private static int toStorageIndex(int targetSlot) {
        int i = 0;
        // Armor runs in reverse, so player slots 36-39 (boots to helmet) go to indices 3 down to
        // 0. Every other slot shifts by 5, so slot 0 becomes 5 and slot 35 becomes 40, with no
        // range check.
        switch (targetSlot) {
            case 36: i = 3; break;
            case 37: i = 2; break;
            case 38: i = 1; break;
            case 39: i = 0; break;
            case 40: i = 4; break;
            default: i = 5 + targetSlot; break;
        }
        return i;
    }

    public ItemStack[] loadOfflineInventory(UUID playerUuid) {
        YamlConfiguration storage = getStorage();
        // Returns null rather than an empty array when storage is unavailable or no section exists
        // for the UUID, so callers must check.
        if (storage == null) return null;
        String path = "inventories." + playerUuid.toString();
        if (!storage.contains(path)) return null;
        ItemStack[] contents = new ItemStack[41];
        // Missing keys read as null, so slots that were never saved come back empty.
        for (int i = 0; i < 41; i++) {
            contents[i] = storage.getItemStack(path + "." + i);
        }
        return contents;
    }

    /**
     * Writes the live inventory in storage order (0 helmet, 1 chestplate, 2 leggings, 3 boots, 4
     * offhand, then player slots 0-35 at 5-40) and saves the file.
     */
    public void saveFullInventory(Player player) {
        PlayerInventory inv = player.getInventory();
        YamlConfiguration storage = getStorage();
        if (storage == null) return;
        String path = "inventories." + player.getUniqueId().toString();
        storage.set(path + ".0", inv.getHelmet());
        storage.set(path + ".1", inv.getChestplate());
        storage.set(path + ".2", inv.getLeggings());
        storage.set(path + ".3", inv.getBoots());
        storage.set(path + ".4", inv.getItemInOffHand());
        for (int i = 0; i < 36; i++) {
            storage.set(path + "." + (5 + i), inv.getItem(i));
        }
        saveStorage();
    }

    /**
     * Restores a stored inventory onto the player, then deletes the stored section so the snapshot
     * is applied once.
     */
    public void loadFullInventory(Player player) {
        YamlConfiguration storage = getStorage();
        if (storage == null) return;
        String path = "inventories." + player.getUniqueId().toString();
        // Without a stored section, the live inventory is left untouched.
        if (!storage.contains(path)) return;

        PlayerInventory inv = player.getInventory();
        ItemStack helmet = storage.getItemStack(path + ".0");
        ItemStack chestplate = storage.getItemStack(path + ".1");
        ItemStack leggings = storage.getItemStack(path + ".2");
        ItemStack boots = storage.getItemStack(path + ".3");
        ItemStack offhand = storage.getItemStack(path + ".4");
        inv.setHelmet(helmet);
        inv.setChestplate(chestplate);
        inv.setLeggings(leggings);
        inv.setBoots(boots);
        inv.setItemInOffHand(offhand);
        for (int i = 0; i < 36; i++) {
            ItemStack item = storage.getItemStack(path + "." + (5 + i));
            inv.setItem(i, item);
        }
        // The section is removed after restoring so the same snapshot cannot be applied again.
        storage.set(path, null);
        saveStorage();
    }

    // === Utility ===

    public boolean isGuiInventory(Inventory inventory) {
        // Every session is scanned with equals, so the cost grows with the number of sessions.
        if (inventory == null) return false;
        for (InvseeSession session : activeSessions.values()) {
            if (session.getGui() != null && session.getGui().equals(inventory)) {
                return true;
            }
        }
        return false;
    }

    public InvseeSession getSession(UUID viewerUuid) {
        return activeSessions.get(viewerUuid);
    }

    public Map<UUID, InvseeSession> getActiveSessions() {
        // A read-only view that still reflects later changes to the live map.
        return Collections.unmodifiableMap(activeSessions);
    }

    public boolean isSelfInvseeAllowed() {
        return selfInvseeAllowed;
    }

    public boolean isOfflineInspectionAllowed() {
        return offlineInspectionAllowed;
    }

    public String getGuiTitle() {
        return guiTitle;
    }

    // === Message helpers ===

    public void sendMessage(Player player, String messageKey, String... replacements) {
        String raw = getMessages().getString(messageKey, "");
        // A missing or empty message sends nothing.
        if (raw == null || raw.isEmpty()) return;
        // Replacements come as key and value pairs, and the length-1 bound ignores an odd trailing
        // key. For example, ("<player>", "Alex") strips to player and fills both {player} and
        // <player> in the text.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String rawKey = replacements[i];
            String value = replacements[i + 1];
            // accept <key>, {key}, or bare key — strip angle/brace wrappers
            String bareKey = rawKey;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }
            // Substitution happens on the raw string before MiniMessage parsing, so values become
            // part of the markup.
            raw = raw.replace("{" + bareKey + "}", value)
                     .replace("<" + bareKey + ">", value);
        }
        player.sendMessage(MiniMessage.miniMessage().deserialize(raw));
    }

    /**
     * Does the same as the Player overload but for any sender, such as the console.
     */
    public void sendMessage(CommandSender sender, String messageKey, String... replacements) {
        String raw = getMessages().getString(messageKey, "");
        if (raw == null || raw.isEmpty()) return;
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String rawKey = replacements[i];
            String value = replacements[i + 1];
            // accept <key>, {key}, or bare key — strip angle/brace wrappers
            String bareKey = rawKey;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }
            raw = raw.replace("{" + bareKey + "}", value)
                     .replace("<" + bareKey + ">", value);
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize(raw));
    }

    // === Inner Command ===

    private static class InvseeCommand extends BaseCommand {

        private final InvseeModule module;

        public InvseeCommand(JettUnified plugin, InvseeModule module) {
            super(plugin, "invsee");
            this.module = module;
        }

        @Override
        public String getPermission() {
            return "jettunified.invsee";
        }

        @Override
        protected boolean requiresPlayer() {
            // The cast to Player in execute depends on this returning true.
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            Player viewer = (Player) sender;
            if (args.length == 0) {
                // Each message lookup passes fallback text that is used when the key is absent.
                sendMessage(sender, module.getMessages().getString("messages.usage", "<yellow>Usage:</yellow> <white>/invsee <aqua><player></aqua>"));
                return true;
            }

            String targetName = args[0];
            // The self check compares names ignoring case and runs before any player lookup.
            if (targetName.equalsIgnoreCase(viewer.getName()) && !module.isSelfInvseeAllowed()) {
                sendMessage(sender, module.getMessages().getString("messages.no-self-invsee", "<red>You cannot inspect your own inventory."));
                return true;
            }

            Player target = Bukkit.getPlayer(targetName);
            if (target != null && target.isOnline()) {
                // The found player's own name is used for the session and message, not the typed
                // text.
                module.openInvsee(viewer, target.getUniqueId(), target.getName());
                sendMessage(sender, module.getMessages().getString("messages.invsee-opened", "<green>Opened inventory of <aqua>{player}</aqua>."),
                        "player", target.getName());
                return true;
            }

            // Check offline
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
            if (!offlinePlayer.hasPlayedBefore()) {
                sendMessage(sender, module.getMessages().getString("messages.player-not-found", "<red>Player <aqua>{player}</aqua> has never joined this server."),
                        "player", targetName);
                return true;
            }

            // The not-found check runs first, so an unknown name reports not found even when
            // offline inspection is disabled.
            if (!module.isOfflineInspectionAllowed()) {
                sendMessage(sender, module.getMessages().getString("messages.offline-not-allowed", "<red>Offline inventory inspection is not enabled."));
                return true;
            }

            module.openInvsee(viewer, offlinePlayer.getUniqueId(), targetName);
            sendMessage(sender, module.getMessages().getString("messages.invsee-offline-opened", "<green>Opened offline inventory of <aqua>{player}</aqua>."),
                    "player", targetName);
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // Only the first argument is completed.
            if (args.length != 1) return Collections.emptyList();
            // Matches by case-insensitive prefix against online names, then against known offline
            // names if offline inspection is on.
            String partial = args[0].toLowerCase();
            List<String> completions = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(partial)) {
                    completions.add(player.getName());
                }
            }
            if (module.isOfflineInspectionAllowed()) {
                for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
                    // Offline entries without a stored name are skipped, and names already added
                    // from the online list are not added twice.
                    if (op.getName() != null && op.getName().toLowerCase().startsWith(partial) && !completions.contains(op.getName())) {
                        completions.add(op.getName());
                    }
                }
            }
            return completions;
        }
    }
}
