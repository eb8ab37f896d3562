/*
 * Gives players an ender chest larger than the vanilla 27 slots, with the size read from config
 * and snapped to 27, 36, 45 or 54. The first 27 slots stay in the player's own vanilla ender
 * chest, and the slots from 27 up are kept in the module's storage under enderchest.<uuid>.extra;
 * a per-player inventory cached in sizedEnderChestInventories joins the two while in use. The
 * listener redirects right-clicks on ender chest blocks to that cached inventory, copies contents
 * between it and the vanilla chest as either is opened or closed, and writes everything back on
 * quit, while /echest and /ec open the same inventory. A full slot snapshot is also written under
 * enderchest.<uuid>.ecsee, and a change of configured size on reload copies, saves and drops the
 * caches before migrating stored extras.
 */
package me.cydarix.jettunified.modules.echest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.BaseModule;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class EnderChestModule extends BaseModule {

    private final EChestCommand echestCommand;
    /**
     * Built lazily by getOrCreateSizedEnderChest and only filled when the configured size is above
     * 27, since at 27 the vanilla chest is returned without caching; entries are removed on quit,
     * and the whole map is cleared on disable or a size change.
     */
    private final Map<UUID, Inventory> sizedEnderChestInventories = new ConcurrentHashMap<>();
    /**
     * -1 means no size has been recorded yet, so the first handleSizeChange call from onEnable
     * only stores the size and does not migrate.
     */
    private int lastConfiguredSize = -1; // Track size changes for migration

    private final Listener enderChestListener = new Listener() {
        @EventHandler(priority = org.bukkit.event.EventPriority.HIGH, ignoreCancelled = true)
        public void onPlayerInteract(PlayerInteractEvent event) {
            // Main hand only, so the off-hand event for the same click does not open the chest a
            // second time.
            if (event.getHand() != EquipmentSlot.HAND) {
                return;
            }

            if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
                return;
            }

            if (event.getClickedBlock() == null || event.getClickedBlock().getType() != Material.ENDER_CHEST) {
                return;
            }

            int size = getConfiguredSize();
            // At 27 slots the vanilla chest already fits, so the click is left to the server.
            if (size <= 27) {
                return;
            }

            Player player = event.getPlayer();
            // Sneaking players get the normal vanilla behaviour.
            if (player.isSneaking()) {
                return;
            }

            // The vanilla opening is cancelled and the larger inventory is opened on the next tick
            // rather than inside the event handler.
            event.setCancelled(true);
            Bukkit.getScheduler().runTask(plugin, () -> openSizedEnderChest(player));
        }

        @EventHandler
        public void onInventoryOpen(InventoryOpenEvent event) {
            if (!(event.getPlayer() instanceof Player player)) {
                return;
            }

            int size = getConfiguredSize();
            if (size <= 27) {
                return;
            }

            Inventory opened = event.getInventory();
            Inventory sized = sizedEnderChestInventories.get(player.getUniqueId());
            if (sized != null && opened == sized) {
                if (opened.getType() != InventoryType.ENDER_CHEST) {
                    return;
                }

                if (player.isSneaking()) {
                    return;
                }

                event.setCancelled(true);
                Bukkit.getScheduler().runTask(plugin, () -> openSizedEnderChest(player));
                return;
            }

            // The vanilla chest was opened while a cache exists, for example by sneaking, so the
            // vanilla contents are taken as current and copied into the cache's first 27 slots.
            if (sized != null && opened.getType() == InventoryType.ENDER_CHEST) {
                Inventory vanilla = player.getEnderChest();
                if (opened == vanilla) {
                    for (int i = 0; i < Math.min(27, vanilla.getSize()); i++) {
                        sized.setItem(i, vanilla.getItem(i));
                    }
                    // persistSizedEnderChest copies those same slots back, leaving vanilla
                    // unchanged, and writes the slots from 27 up into storage before the file is
                    // saved.
                    persistSizedEnderChest(player);
                    saveStorage();
                }
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getPlayer() instanceof Player player)) {
                return;
            }

            Inventory closing = event.getInventory();
            if (closing == null) {
                return;
            }

            UUID uuid = player.getUniqueId();
            Inventory sized = sizedEnderChestInventories.get(uuid);
            // Identity comparison: only the exact cached object counts, not an inventory with
            // equal contents.
            if (sized != null && sized == closing) {
                persistSizedEnderChest(player);
                saveStorage();
            } else if (sized != null && closing == player.getEnderChest()) {
                for (int i = 0; i < Math.min(27, closing.getSize()); i++) {
                    sized.setItem(i, closing.getItem(i));
                }
            }
        }

        @EventHandler
        public void onPlayerQuit(PlayerQuitEvent event) {
            Player player = event.getPlayer();
            UUID uuid = player.getUniqueId();

            // Runs before the cache is dropped; it calls getOrCreateSizedEnderChest, which above
            // 27 slots builds a cache if none existed, so the branch below then also persists and
            // removes that entry.
            saveEnderChestContents(player);
            
            if (sizedEnderChestInventories.containsKey(uuid)) {
                persistSizedEnderChest(player);
                saveStorage();
                sizedEnderChestInventories.remove(uuid);
            }
        }
    };

    public EnderChestModule(JettUnified plugin) {
        super(plugin, "echest", true);
        setDisplayName("Ender Chest");
        setDescription("Portable ender chest access.");
        setCommands(Arrays.asList("/ec", "/echest"));
        setIcon(Material.ENDER_CHEST);
        setPermission("jettunified.echest");
        setConfigPath("modules.echest");

        echestCommand = new EChestCommand(plugin, this);
    }

    @Override
    protected void onEnable() {
        loadSettings();
        // With lastConfiguredSize still -1 this only records the starting size.
        handleSizeChange(getConfiguredSize());
        plugin.getCommandManager().registerCommand("echest", echestCommand, "jettunified.echest");
        plugin.getCommandManager().registerCommand("ec", echestCommand, "jettunified.echest");
        Bukkit.getPluginManager().registerEvents(enderChestListener, plugin);
    }

    @Override
    protected void onDisable() {
        for (Inventory cache : sizedEnderChestInventories.values()) {
            // Copies the viewer list because closing removes the viewer from it during the loop;
            // closing first lets the still-registered close listener persist each open cache
            // before the flush.
            for (HumanEntity viewer : new ArrayList<>(cache.getViewers())) {
                viewer.closeInventory();
            }
        }
        flushEnderChestData();
        plugin.getCommandManager().unregisterCommand("echest");
        plugin.getCommandManager().unregisterCommand("ec");
        org.bukkit.event.HandlerList.unregisterAll(enderChestListener);
        sizedEnderChestInventories.clear();
    }

    @Override
    protected void onReload() {
        // Runs while lastConfiguredSize still holds the size from before the reload, so it can be
        // compared with the size the config gives now.
        handleSizeChange(getConfiguredSize());
        loadSettings();
    }

    private void handleSizeChange(int newSize) {
        // Only a known and different size migrates; vanilla is mirrored first because
        // persistSizedEnderChest reads the new size and returns early at 27, so a shrink to 27
        // would otherwise never copy the cached first slots back to vanilla.
        if (lastConfiguredSize != -1 && newSize != lastConfiguredSize) {
            // Size changed - migrate existing data
            // First, copy any cached inventory contents to the vanilla ender chest
            mirrorCachesToVanilla();
            
            // Then persist all active sized ender chests with current contents
            saveAllSizedEnderChests();

            // Clear the cached inventories so they'll be recreated with new size
            sizedEnderChestInventories.clear();
            
            // Migrate the stored data to the new size
            migrateEnderChestSize(lastConfiguredSize, newSize);
        }
        lastConfiguredSize = newSize;
    }

    private void mirrorCachesToVanilla() {
        // Iterates a copy of the keys; players not online are skipped and keep whatever their
        // vanilla chest already held.
        for (UUID uuid : new ArrayList<>(sizedEnderChestInventories.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            Inventory sized = sizedEnderChestInventories.get(uuid);
            if (player == null || sized == null) {
                continue;
            }

            Inventory vanilla = player.getEnderChest();
            for (int i = 0; i < Math.min(27, vanilla.getSize()); i++) {
                vanilla.setItem(i, sized.getItem(i));
            }
        }
    }

    /**
     * saveEnderChestContents saves storage once per online player, then every cache is persisted
     * and storage is flushed.
     */
    public void flushEnderChestData() {
        // Capture latest contents for every online player
        for (Player online : Bukkit.getOnlinePlayers()) {
            saveEnderChestContents(online);
        }
        saveAllSizedEnderChests();
        flushStorage();
    }

    private void loadSettings() {
        // Nothing to load for the vanilla ender chest; only logs
        plugin.getLogger().info("[EnderChestModule] Loaded vanilla EnderChest integration");
    }

    /**
     * Reads size first and team.enderchest.size only when size is absent; values under 27 become
     * 27 before snapping, and with no config at all the vanilla 27 is used.
     */
    public int getConfiguredSize() {
        // Support both top-level and nested config paths
        if (getConfig() != null) {
            if (getConfig().contains("size")) {
                return snapToMultipleOf9(Math.max(27, getConfig().getInt("size", 27)));
            }
            if (getConfig().contains("team.enderchest.size")) {
                return snapToMultipleOf9(Math.max(27, getConfig().getInt("team.enderchest.size", 27)));
            }
        }
        return 27;
    }

    /**
     * Rounds up to the next multiple of 9 between 27 and 54: 30 gives 36, 40 gives 45, and 60 or
     * anything larger gives 54.
     */
    private int snapToMultipleOf9(int requested) {
        if (requested <= 27) return 27;
        if (requested <= 36) return 36;
        if (requested <= 45) return 45;
        return 54;
    }

    private void openSizedEnderChest(Player player) {
        Inventory inventory = getOrCreateSizedEnderChest(player);
        player.openInventory(inventory);
    }

    /**
     * A cached inventory is returned as it is, even if its size no longer matches the config;
     * handleSizeChange clears the cache so the next call rebuilds at the new size.
     */
    public Inventory getOrCreateSizedEnderChest(Player player) {
        int size = getConfiguredSize();
        UUID uuid = player.getUniqueId();
        Inventory existing = sizedEnderChestInventories.get(uuid);
        if (existing != null) {
            return existing;
        }

        if (size <= 27) {
            // At 27 slots no cache is built and the live vanilla chest itself is returned, so
            // edits go straight to it.
            return player.getEnderChest();
        }

        Inventory inventory = Bukkit.createInventory(player, size, "Ender Chest");

        Inventory vanillaChest = player.getEnderChest();
        // Slots 0 to 26 come from the vanilla chest; Math.min covers a vanilla chest with fewer
        // than 27 slots.
        for (int i = 0; i < Math.min(27, vanillaChest.getSize()); i++) {
            inventory.setItem(i, vanillaChest.getItem(i));
        }

        List<ItemStack> extra = loadExtraSlots(player, size);
        // Stored extras fill from slot 27 upward; with size 45 and a stored list of 27 entries
        // only the first 18 are placed, and the rest stay in storage.
        for (int i = 0; i < extra.size() && 27 + i < size; i++) {
            inventory.setItem(27 + i, extra.get(i));
        }

        sizedEnderChestInventories.put(uuid, inventory);
        return inventory;
    }


    private List<ItemStack> loadExtraSlots(Player player, int size) {
        YamlConfiguration storage = getStorage();
        List<ItemStack> items = new ArrayList<>();
        if (storage == null) return items;
        String base = "enderchest."+ player.getUniqueId() + ".extra";
        
        // Try reading from stored serialized data
        if (!storage.contains(base)) return items;
        List<?> list = storage.getList(base);
        if (list == null) return items;
        for (Object o : list) {
            // Anything that is not an ItemStack becomes an empty slot, so later items keep their
            // positions.
            if (o instanceof ItemStack is) {
                items.add(is);
            } else {
                items.add(null);
            }
        }
        
        // Ensure we have enough slots based on the size
        while (items.size() < Math.max(0, size - 27)) {
            items.add(null);
        }
        return items;
    }

    /**
     * Does nothing at 27 slots or when the player has no cache.
     */
    public void persistSizedEnderChest(Player player) {
        int size = getConfiguredSize();
        if (size <= 27) {
            return;
        }

        UUID uuid = player.getUniqueId();
        Inventory sized = sizedEnderChestInventories.get(uuid);
        if (sized == null) {
            return;
        }

        // Copy first 27 slots back to vanilla
        Inventory vanillaChest = player.getEnderChest();
        // Slots 0 to 26 go back into vanilla so the vanilla chest holds the current base contents.
        for (int i = 0; i < Math.min(27, vanillaChest.getSize()); i++) {
            vanillaChest.setItem(i, sized.getItem(i));
        }

        // Save extra slots (27+) to the storage file for persistence
        List<Object> extra = new ArrayList<>();
        // Empty slots are written as null, keeping each item at its index within the extra list.
        for (int i = 27; i < size; i++) extra.add(sized.getItem(i));
        YamlConfiguration storage = getStorage();
        if (storage != null) {
            String path = "enderchest."+ uuid + ".extra";
            // Preserve any previously stored extras beyond current size
            List<?> previous = storage.getList(path);
            // Keeps stored entries past the current size: a 27-entry list from a 54-slot chest
            // saved at size 36 becomes the 9 current extras followed by old entries 9 to 26, so
            // items beyond the smaller size are kept.
            if (previous != null && previous.size() > extra.size()) {
                for (int i = extra.size(); i < previous.size(); i++) {
                    extra.add(previous.get(i));
                }
            }
            // Only updates the in-memory storage; callers save the file afterwards.
            storage.set(path, extra);
        }
    }

    public void saveEnderChestData() {
        saveStorage();
    }

    public void saveEnderChestContents(Player player) {
        int size = getConfiguredSize();
        UUID uuid = player.getUniqueId();
        // Above 27 slots this creates and caches the sized inventory if needed; at 27 it is the
        // vanilla chest.
        Inventory inventory = getOrCreateSizedEnderChest(player);

        YamlConfiguration storage = getStorage();
        if (storage == null) {
            return;
        }

        String base = "enderchest." + uuid;
        String ecPath = base + ".ecsee";
        // Each slot becomes its own key, ecsee.0 up to ecsee.<size minus 1>.
        for (int i = 0; i < size; i++) {
            // The vanilla chest may be smaller than the configured size
            storage.set(ecPath + '.' + i, i < inventory.getSize() ? inventory.getItem(i) : null);
        }

        storage.set(base + ".ecseeSize", size);

        // Saves at once, so flushEnderChestData writes the file once per online player before its
        // own flush.
        saveStorage();
    }

    private void saveAllSizedEnderChests() {
        // Caches of players no longer online are left unpersisted here.
        for (UUID uuid : new ArrayList<>(sizedEnderChestInventories.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                persistSizedEnderChest(player);
            }
        }
        saveStorage();
    }

    private void migrateEnderChestSize(int oldSize, int newSize) {
        if (oldSize == newSize) {
            return;
        }

        YamlConfiguration storage = getStorage();
        if (storage == null) {
            return;
        }

        // Only the pairs 54 to 27 and 27 to 54 get handling and console messages; any other
        // change, such as 36 to 45, leaves storage as it is.
        List<String> affectedPlayers = new ArrayList<>();

        // If shrinking from 54 to 27, clear items that no longer fit
        if (oldSize == 54 && newSize == 27) {
            // Clear all extra slots (27+) for all players
            for (String uuid : storage.isConfigurationSection("enderchest") ? storage.getConfigurationSection("enderchest").getKeys(false) : List.<String>of()) {
                String key = "enderchest." + uuid;
                String extraPath = key + ".extra";
                List<?> extraItems = storage.getList(extraPath);
                if (extraItems != null) {
                    // Count non-null items to provide detailed feedback
                    int itemCount = 0;
                    for (Object item : extraItems) {
                        if (item != null) {
                            itemCount++;
                        }
                    }
                    
                    // Players whose extra list held only empty slots are cleared but not reported.
                    if (itemCount > 0) {
                        // The report entry carries the UUID string taken from the key, not a
                        // player name.
                        String playerName = key.substring("enderchest.".length());
                        affectedPlayers.add(playerName + " - " + itemCount + " items removed");
                    }
                    
                    // Clear the extras entirely since they won't fit in smaller size
                    storage.set(extraPath, new ArrayList<>());
                }
            }
            saveStorage();
            
            // Clear cached inventories so they're recreated with the new size
            sizedEnderChestInventories.clear();
        }

        // If growing from 27 to 54, no items need to be moved
        if (oldSize == 27 && newSize == 54) {
            // Just clear the cached inventories so they're recreated with new size
            sizedEnderChestInventories.clear();
        }

        // Log detailed information about what was migrated
        if (oldSize == 54 && newSize == 27) {
            if (affectedPlayers.isEmpty()) {
                plugin.getServer().getConsoleSender().sendMessage(
                    net.kyori.adventure.text.minimessage.MiniMessage.miniMessage().deserialize(
                        "<gold>Ender Chest</gold> <gray>reloaded. Size changed: <yellow>54</yellow> → <yellow>27</yellow>. No items removed."
                    )
                );
            } else {
                String playersList = String.join(", ", affectedPlayers);
                plugin.getServer().getConsoleSender().sendMessage(
                    net.kyori.adventure.text.minimessage.MiniMessage.miniMessage().deserialize(
                        "<gold>Ender Chest</gold> <gray>reloaded. Size changed: <yellow>54</yellow> → <yellow>27</yellow>. Players who lost items: <red>" + playersList
                    )
                );
            }
        }
        
        if (oldSize == 27 && newSize == 54) {
            plugin.getServer().getConsoleSender().sendMessage(
                net.kyori.adventure.text.minimessage.MiniMessage.miniMessage().deserialize(
                    "<gold>Ender Chest</gold> <gray>reloaded. Size changed: <yellow>27</yellow> → <yellow>54</yellow>."
                )
            );
        }
    }

    private void reloadModule() {
        reload();
    }

    /**
     * Lets the nested command read the size recorded before a reload.
     */
    private int getLastConfiguredSize() {
        return lastConfiguredSize;
    }

    private static class EChestCommand extends BaseCommand {

        private final EnderChestModule module;

        public EChestCommand(JettUnified plugin, EnderChestModule module) {
            super(plugin, "echest");
            this.module = module;
        }

        @Override
        public String getPermission() {
            return "jettunified.echest";
        }

        @Override
        protected boolean requiresPlayer() {
            // False so the console can run the reload subcommand; opening the chest checks for a
            // player on its own.
            return false;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            // Handle reload subcommand
            if (args.length > 0 && "reload".equalsIgnoreCase(args[0])) {
                if (!sender.hasPermission("jettunified.echest.reload")) {
                    sendMessage(sender, "<red>You don't have permission to reload the ender chest.");
                    return true;
                }
                
                // Read before reloadModule runs, so it holds the size recorded before this reload.
                int oldSize = module.getLastConfiguredSize();
                module.reloadModule();
                int newSize = module.getConfiguredSize();
                
                sendMessage(sender, "<green>Ender Chest reloaded successfully.");
                if (oldSize != newSize) {
                    sendMessage(sender, "<gray>Size changed: <yellow>" + oldSize + "</yellow> <gray>→ <yellow>" + newSize);
                } else {
                    sendMessage(sender, "<gray>Current size: <yellow>" + newSize);
                }
                return true;
            }
            
            if (!(sender instanceof Player player)) {
                sendMessage(sender, "<red>Only players can open the ender chest.");
                return true;
            }
            // Without the base permission the command returns quietly with no message.
            if (!sender.hasPermission("jettunified.echest")) {
                return true;
            }
            module.openSizedEnderChest(player);
            return true;
        }

        @Override
        protected java.util.List<String> tabComplete(CommandSender sender, Command command, String label, String[] args) {
            // Only reload is suggested, only for the first argument, and only to senders with the
            // reload permission.
            if (args.length == 1 && sender.hasPermission("jettunified.echest.reload")) {
                return List.of("reload");
            }
            return Collections.emptyList();
        }
    }
}
