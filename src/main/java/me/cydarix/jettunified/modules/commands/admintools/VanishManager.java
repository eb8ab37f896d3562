/*
 * Tracks which players are hidden from others, hides and reveals them with fake leave and join
 * chat lines, and opens container blocks for them silently. To do that, it builds a chest menu
 * over the block's server-side storage and sends the open-screen packet itself, instead of going
 * through Bukkit's openInventory. vanish and unvanish keep three things in step: the concurrent
 * vanished set, the per-player VanishState that holds the previous game mode, and Bukkit metadata.
 * canSee and its helpers answer visibility queries from that set. Silent container keys of the
 * form world:x,y,z map to the opener's UUID and are cleared when that player unvanishes or is
 * removed. openContainerSilently relies on handles cached by the static initializers and drops to
 * the plain Bukkit path whenever those are not ready or any step fails.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.metadata.FixedMetadataValue;

public class VanishManager implements Listener {
    
    /**
     * Set by each constructor call, so getInstance returns the most recently constructed manager,
     * or null before one exists.
     */
    private static VanishManager instance;
    private final JettUnified plugin;
    
    /**
     * Membership here is the one test used by isVanished and canSee; a concurrent key set, so
     * reads from other threads need no locking.
     */
    private final Set<UUID> vanishedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * VanishState entries are created lazily by getOrCreateVanishState; unvanish leaves the entry
     * in place, and only removeVanished or cleanupAll drops it.
     */
    private final Map<UUID, VanishState> playerStates = new ConcurrentHashMap<>();
    /**
     * Each key holds exactly one opener, so marking an already-marked key replaces the previous
     * opener.
     */
    private final Map<String, UUID> silentContainers = new ConcurrentHashMap<>(); // "world:x,y,z" -> NMS opener UUID
    /**
     * Public and mutable; the static block below extends it when the class loads.
     */
    public static final Set<Material> CONTAINER_MATERIALS = new HashSet<>(EnumSet.of(
        Material.CHEST,
        Material.TRAPPED_CHEST,
        Material.ENDER_CHEST,
        Material.BARREL,
        Material.DISPENSER,
        Material.DROPPER,
        Material.HOPPER,
        Material.FURNACE,
        Material.BLAST_FURNACE,
        Material.SMOKER
    ));
    
    static {
        // Matches dyed variants by the _SHULKER_BOX suffix, e.g. RED_SHULKER_BOX; the undyed
        // SHULKER_BOX name has no leading underscore, so the suffix test does not match it.
        for (Material m : Material.values()) {
            String name = m.name();
            if (name.endsWith("_SHULKER_BOX")) {
                CONTAINER_MATERIALS.add(m);
            }
        }
    }
    
    // Reflection cache for NMS container access
    private static Class<?> blockPosClass;
    /**
     * BlockPos and its (x, y, z) constructor are resolved in their own try, so a failure here only
     * logs a warning; blockEntityAt and openContainerSilently both build positions through this
     * constructor.
     */
    private static Constructor<?> blockPosCtor;
    /**
     * Becomes true only after every lookup in the second static block succeeds;
     * openContainerSilently checks it first, and isNmsReady exposes it.
     */
    private static boolean nmsContainerReady = false;
    
    private static Class<?> serverPlayerClass;
    private static Class<?> abstractContainerMenuClass;
    private static Class<?> containerClass;
    private static Method craftPlayerGetHandle;
    private static Field containerMenuField;
    private static Field connectionField;
    private static Method getInventoryMethod;
    private static Field enderChestField;
    private static Field containerIdField;
    private static Method sendAllDataToRemoteMethod;
    private static Object menuTypeGeneric9x1;
    private static Object menuTypeGeneric9x3;
    private static Object menuTypeGeneric9x6;
    private static Constructor<?> openScreenPacketCtor;
    private static Method componentLiteralMethod;
    private static Method sendPacketMethod;
    private static Method craftWorldGetHandle;
    private static Method getBlockEntityMethod;
    
    static {
        try {
            blockPosClass = Class.forName("net.minecraft.core.BlockPos");
            blockPosCtor = blockPosClass.getConstructor(int.class, int.class, int.class);
        } catch (Exception e) {
            Bukkit.getLogger().warning("[JettUnified] VanishManager BlockPos init failed: " + e.getMessage());
        }
        
        try {
            // CraftPlayer.getHandle yields the server-side player object that the fields below are
            // read from.
            Class<?> craftPlayerCls = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer");
            craftPlayerGetHandle = craftPlayerCls.getMethod("getHandle");
            
            serverPlayerClass = Class.forName("net.minecraft.server.level.ServerPlayer");
            // A null from findField makes setAccessible throw, which ends in the catch below with
            // the ready flag left false.
            containerMenuField = findField(serverPlayerClass, "containerMenu");
            containerMenuField.setAccessible(true);
            connectionField = findField(serverPlayerClass, "connection");
            connectionField.setAccessible(true);
            getInventoryMethod = serverPlayerClass.getMethod("getInventory");
            
            enderChestField = findField(serverPlayerClass, "enderChestInventory");
            enderChestField.setAccessible(true);
            
            abstractContainerMenuClass = Class.forName("net.minecraft.world.inventory.AbstractContainerMenu");
            // The window id of a menu; read later from the player's current menu so the new menu
            // and the packet share an id the client already knows.
            containerIdField = findField(abstractContainerMenuClass, "containerId");
            containerIdField.setAccessible(true);
            sendAllDataToRemoteMethod = abstractContainerMenuClass.getMethod("sendAllDataToRemote");
            
            containerClass = Class.forName("net.minecraft.world.Container");
            
            Class<?> menuTypeCls = Class.forName("net.minecraft.world.inventory.MenuType");
            // Loaded only so that initialization fails here if the class is absent; the result is
            // discarded, and the class is looked up again when the menu is built.
            Class.forName("net.minecraft.world.entity.player.Inventory");
            // Static MenuType constants for one, three and six rows of nine, the only layouts
            // getMenuTypeForSize can return.
            menuTypeGeneric9x1 = menuTypeCls.getField("GENERIC_9x1").get(null);
            menuTypeGeneric9x3 = menuTypeCls.getField("GENERIC_9x3").get(null);
            menuTypeGeneric9x6 = menuTypeCls.getField("GENERIC_9x6").get(null);
            
            Class<?> componentCls = Class.forName("net.minecraft.network.chat.Component");
            componentLiteralMethod = componentCls.getMethod("literal", String.class);
            
            Class<?> openScreenPktCls = Class.forName("net.minecraft.network.protocol.game.ClientboundOpenScreenPacket");
            openScreenPacketCtor = openScreenPktCls.getConstructor(int.class, menuTypeCls, componentCls);
            
            Class<?> packetCls = Class.forName("net.minecraft.network.protocol.Packet");
            // send(Packet) is looked up on this listener class and later invoked on the player's
            // connection object, so that object must be an instance of it.
            Class<?> listenerImplCls = Class.forName("net.minecraft.server.network.ServerCommonPacketListenerImpl");
            sendPacketMethod = listenerImplCls.getMethod("send", packetCls);
            
            Class<?> craftWorldCls = Class.forName("org.bukkit.craftbukkit.CraftWorld");
            craftWorldGetHandle = craftWorldCls.getMethod("getHandle");
            Class<?> serverLevelCls = Class.forName("net.minecraft.server.level.ServerLevel");
            // Takes blockPosClass from the first static block as its parameter type.
            getBlockEntityMethod = serverLevelCls.getMethod("getBlockEntity", blockPosClass);
            
            nmsContainerReady = true;
            Bukkit.getLogger().info("[JettUnified] VanishManager NMS container reflection initialized");
        } catch (Exception e) {
            nmsContainerReady = false;
            Bukkit.getLogger().warning("[JettUnified] VanishManager NMS container init failed: " + e.getMessage());
        }
    }
    
    /**
     * Walks from the class up through its superclasses and returns the first declared field with
     * that name, including private ones, or null if none matches; getDeclaredField alone would
     * miss inherited fields.
     */
    private static Field findField(Class<?> clazz, String name) {
        Class<?> search = clazz;
        while (search != null) {
            for (Field f : search.getDeclaredFields()) {
                if (f.getName().equals(name)) return f;
            }
            search = search.getSuperclass();
        }
        return null;
    }
    
    /**
     * Resolves the block entity at a location's block coordinates in an already unwrapped server
     * level and returns whatever getBlockEntity gives, which may be null; used for each half of a
     * double chest.
     */
    private static Object blockEntityAt(Object world, Location loc) throws Exception {
        Object pos = blockPosCtor.newInstance(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        return getBlockEntityMethod.invoke(world, pos);
    }
    
    /**
     * Constructing registers this object as the static instance but not as an event listener;
     * registerListener does that.
     */
    public VanishManager(JettUnified plugin) {
        this.plugin = plugin;
        VanishManager.instance = this;
    }
    
    public JettUnified getPlugin() {
        return plugin;
    }
    
    public static VanishManager getInstance() {
        return instance;
    }

    /**
     * Always reports enabled.
     */
    public boolean isEnabled() {
        return true;
    }
    
    public void registerListener() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }
    
    public void unregisterListener() {
        HandlerList.unregisterAll(this);
    }
    
    public Set<UUID> getVanishedPlayers() {
        // An unmodifiable view over the live set, so later vanish or unvanish calls show through
        // it.
        return Collections.unmodifiableSet(vanishedPlayers);
    }
    
    public VanishState getVanishState(UUID uuid) {
        return playerStates.get(uuid);
    }
    
    public VanishState getOrCreateVanishState(UUID uuid) {
        // Creates a VanishState for the UUID on first request and returns that same object on
        // later calls.
        return playerStates.computeIfAbsent(uuid, VanishState::new);
    }
    
    public boolean isVanished(Player player) {
        return vanishedPlayers.contains(player.getUniqueId());
    }
    
    public boolean isVanished(UUID uuid) {
        return vanishedPlayers.contains(uuid);
    }

    public void vanish(Player player) {
        UUID uuid = player.getUniqueId();
        
        // An already hidden player returns before any state changes, so a second call cannot
        // overwrite the saved game mode.
        if (vanishedPlayers.contains(uuid)) {
            return;
        }
        
        VanishState state = getOrCreateVanishState(uuid);
        // Recorded so unvanish can restore it; this method never changes the game mode itself.
        state.setPreviousGameMode(player.getGameMode());
        
        vanishedPlayers.add(uuid);
        
        // A Bukkit metadata copy of the flag, for code that checks player metadata rather than
        // this manager.
        player.setMetadata("vanished", new FixedMetadataValue(plugin, true));
        
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(uuid)) continue;
            // Holders of jettunified.vanish.see keep seeing the player; the same check decides who
            // gets the fake quit line, so the two groups match.
            if (viewer.hasPermission("jettunified.vanish.see")) continue;
            viewer.hidePlayer(plugin, player);
        }
        
        sendFakeQuitMessage(player);
        
        Bukkit.getLogger().info("[JettUnified] " + player.getName() + " is now vanished");
    }

    public void unvanish(Player player) {
        UUID uuid = player.getUniqueId();
        
        // remove returns false when the player was not vanished, which makes a repeated unvanish a
        // no-op.
        if (!vanishedPlayers.remove(uuid)) {
            return;
        }

        player.removeMetadata("vanished", plugin);
        
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(uuid)) continue;
            // Shown to every other online player, including permission holders who never had it
            // hidden.
            viewer.showPlayer(plugin, player);
        }
        
        VanishState state = playerStates.get(uuid);
        // Restores the game mode recorded at vanish time and clears it, so a later unvanish has
        // nothing left to restore.
        if (state != null && state.getPreviousGameMode() != null) {
            player.setGameMode(state.getPreviousGameMode());
            state.setPreviousGameMode(null);
        }
        
        // Drops every silent-container entry this player owns; the VanishState entry itself stays
        // in playerStates.
        cleanupPlayerState(uuid);
        
        sendFakeJoinMessage(player);
        
        Bukkit.getLogger().info("[JettUnified] " + player.getName() + " is now visible");
    }
    
    public void toggle(Player player) {
        if (isVanished(player)) {
            unvanish(player);
        } else {
            vanish(player);
        }
    }

    /**
     * Example: viewer A and vanished target B, with A lacking jettunified.vanish.see, gives false;
     * if A and B are the same player, the first check returns true.
     */
    public boolean canSee(Player viewer, Player target) {
        if (viewer.getUniqueId().equals(target.getUniqueId())) {
            return true;
        }
        
        if (!isVanished(target)) {
            return true;
        }
        
        return viewer.hasPermission("jettunified.vanish.see");
    }
    
    /**
     * Same rules as the Player overload, for targets known only by UUID.
     */
    public boolean canSee(Player viewer, UUID targetUuid) {
        if (viewer.getUniqueId().equals(targetUuid)) {
            return true;
        }
        if (!isVanished(targetUuid)) {
            return true;
        }
        return viewer.hasPermission("jettunified.vanish.see");
    }
    
    /**
     * The result includes the viewer, since canSee returns true for self.
     */
    public List<Player> getVisiblePlayers(Player viewer) {
        return Bukkit.getOnlinePlayers().stream()
            .filter(p -> canSee(viewer, p))
            .collect(Collectors.toList());
    }
    
    public List<String> getVisiblePlayerNames(Player viewer) {
        return Bukkit.getOnlinePlayers().stream()
            .filter(p -> canSee(viewer, p))
            .map(Player::getName)
            .collect(Collectors.toList());
    }
    
    /**
     * Non-player senders such as the console can target anyone; players follow canSee.
     */
    public boolean isTargetable(CommandSender sender, Player target) {
        if (sender instanceof Player) {
            return canSee((Player) sender, target);
        }
        return true;
    }
    
    /**
     * Example: a block at 10, 64, -3 in world "world" gives "world:10,64,-3". The static overload
     * below builds the same string from raw parts, so keys from either form match in
     * silentContainers.
     */
    public String containerKey(Location loc) {
        return loc.getWorld().getName() + ":" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }
    
    public static String containerKey(String worldName, int x, int y, int z) {
        return worldName + ":" + x + "," + y + "," + z;
    }
    
    public boolean isSilentContainer(String key) {
        return silentContainers.containsKey(key);
    }
    
    public UUID getSilentContainerOpener(String key) {
        return silentContainers.get(key);
    }
    
    public int getSilentContainerCount() {
        return silentContainers.size();
    }
    
    public void markContainerSilent(String key, UUID playerUuid) {
        silentContainers.put(key, playerUuid);
    }
    
    /**
     * Removes the entry only when the stored opener equals the given player, so one player cannot
     * clear a mark that another player set later.
     */
    public void unmarkContainerSilent(Location loc, UUID playerUuid) {
        String key = containerKey(loc);
        UUID opener = silentContainers.get(key);
        if (opener != null && opener.equals(playerUuid)) {
            silentContainers.remove(key);
        }
    }
    
    /**
     * Builds a ChestMenu over the block's server-side container, installs it as the player's open
     * menu, then sends the open-screen packet and a full slot sync. It falls back to
     * openContainerFallback when reflection is not ready, when the size has no matching layout, or
     * when any step throws.
     */
    public void openContainerSilently(Player player, Block block) {
        if (!nmsContainerReady) {
            Bukkit.getLogger().warning("[JettUnified] NMS container not ready, falling back to player.openInventory");
            openContainerFallback(player, block);
            return;
        }
        
        try {
            Object serverPlayer = craftPlayerGetHandle.invoke(player);
            
            Object currentMenu = containerMenuField.get(serverPlayer);
            // Reuses the id of the menu the player has open now, so the new menu, the packet and
            // later client clicks all carry the same id.
            int containerId = (int) containerIdField.get(currentMenu);
            
            Object playerInventory = getInventoryMethod.invoke(serverPlayer);
            
            int size = -1;
            Object nmsContainer = null;
            
            // Ender chest contents come from the player's own ender inventory, not from the block,
            // so each player sees their own items.
            if (block.getType() == Material.ENDER_CHEST) {
                nmsContainer = enderChestField.get(serverPlayer);
                Method getContainerSizeMethod = nmsContainer.getClass().getMethod("getContainerSize");
                size = (int) getContainerSizeMethod.invoke(nmsContainer);
            } else {
                Object world = craftWorldGetHandle.invoke(block.getWorld());
                Object blockPos = blockPosCtor.newInstance(block.getX(), block.getY(), block.getZ());
                // Null when no block entity exists at the position; size then stays at -1, which
                // forces the fallback below.
                nmsContainer = getBlockEntityMethod.invoke(world, blockPos);
                // For a double chest, the two halves' block entities are combined in a
                // CompoundContainer, left then right, so the menu covers both; two 27-slot halves
                // give 54 slots and the six-row layout.
                if (nmsContainer != null && block.getState() instanceof Container chestState
                        && chestState.getInventory() instanceof DoubleChestInventory chestInv) {
                    Class<?> compoundCls = Class.forName("net.minecraft.world.CompoundContainer");
                    nmsContainer = compoundCls.getConstructor(containerClass, containerClass).newInstance(
                        blockEntityAt(world, chestInv.getLeftSide().getLocation()),
                        blockEntityAt(world, chestInv.getRightSide().getLocation()));
                }
                if (nmsContainer != null) {
                    Method getContainerSizeMethod = nmsContainer.getClass().getMethod("getContainerSize");
                    size = (int) getContainerSizeMethod.invoke(nmsContainer);
                }
            }
            
            // A size of -1 means no container was found.
            if (size <= 0) {
                Bukkit.getLogger().info("[JettUnified] Container size invalid, falling back");
                openContainerFallback(player, block);
                return;
            }
            
            // Null for sizes other than 9, 27 or 54, such as a hopper's 5 slots or a furnace's 3;
            // those blocks open through the fallback.
            Object menuType = getMenuTypeForSize(size);
            if (menuType == null) {
                Bukkit.getLogger().info("[JettUnified] No MenuType for size " + size + ", falling back");
                openContainerFallback(player, block);
                return;
            }
            
            // Only reached for sizes divisible by nine, e.g. 27 / 9 = 3 rows.
            int rows = size / 9;
            
            Class<?> chestMenuCls = Class.forName("net.minecraft.world.inventory.ChestMenu");
            Class<?> menuTypeCls = Class.forName("net.minecraft.world.inventory.MenuType");
            Class<?> inventoryCls = Class.forName("net.minecraft.world.entity.player.Inventory");
            
            Constructor<?> emptyCtor = chestMenuCls.getConstructor(
                menuTypeCls, int.class, inventoryCls, containerClass, int.class);
            // The container passed here is the real block, compound or ender container, and the
            // menu takes the current window id.
            Object menu = emptyCtor.newInstance(menuType, containerId, playerInventory, nmsContainer, rows);
            
            if (nmsContainer != null) {
                Class<?> itemStackCls = Class.forName("net.minecraft.world.item.ItemStack");
                Class<?> containerCls = Class.forName("net.minecraft.world.Container");
                Method getItemMethod = containerCls.getMethod("getItem", int.class);
                Class.forName("net.minecraft.world.inventory.AbstractContainerMenu");
                
                // Searches the menu's class chain with getDeclaredField, moving to the superclass
                // on each miss; if no field named container is found it stays null and the copy is
                // skipped.
                Field containerField = null;
                Class<?> searchCls = menu.getClass();
                while (searchCls != null && containerField == null) {
                    try {
                        containerField = searchCls.getDeclaredField("container");
                    } catch (NoSuchFieldException e) {
                        searchCls = searchCls.getSuperclass();
                    }
                }
                
                if (containerField != null) {
                    containerField.setAccessible(true);
                    Object simpleContainer = containerField.get(menu);
                    Class<?> simpleContainerCls = simpleContainer.getClass();
                    
                    Method setItemMethod = null;
                    // Picks setItem by its exact (int, ItemStack) parameter types rather than by
                    // name alone.
                    for (Method m : simpleContainerCls.getMethods()) {
                        if (m.getName().equals("setItem") && m.getParameterCount() == 2 &&
                            m.getParameterTypes()[0] == int.class &&
                            m.getParameterTypes()[1] == itemStackCls) {
                            setItemMethod = m;
                            break;
                        }
                    }
                    
                    if (setItemMethod != null) {
                        // Copies slot i of the source container into the same index of the menu's
                        // container; null or empty stacks are skipped, so those slots keep
                        // whatever they already hold.
                        for (int i = 0; i < size; i++) {
                            Object itemStack = getItemMethod.invoke(nmsContainer, i);
                            if (itemStack != null) {
                                Method isEmptyMethod = itemStackCls.getMethod("isEmpty");
                                boolean isEmpty = (boolean) isEmptyMethod.invoke(itemStack);
                                if (!isEmpty) {
                                    setItemMethod.invoke(simpleContainer, i, itemStack);
                                }
                            }
                        }
                        Bukkit.getLogger().info("[JettUnified] Copied " + size + " slots from real container to empty menu");
                    }
                }
            }
            
            // Swaps the server-side open menu before the packet goes out, so the server already
            // routes the client's actions for this id to the new menu.
            containerMenuField.set(serverPlayer, menu);
            
            // Uses the fixed title "Container" whatever the block type.
            Object title = componentLiteralMethod.invoke(null, "Container");
            
            Object packet = openScreenPacketCtor.newInstance(containerId, menuType, title);
            
            Object connection = connectionField.get(serverPlayer);
            sendPacketMethod.invoke(connection, packet);
            
            // Pushes every slot and data value of the new menu to the client after the screen
            // opens, so the window receives the current contents.
            sendAllDataToRemoteMethod.invoke(menu);
            
            Bukkit.getLogger().info("[JettUnified] Opened container silently via NMS for " + 
                player.getName() + " containerId=" + containerId + " block=" + block.getType() +
                " size=" + size);
        } catch (Exception e) {
            Bukkit.getLogger().warning("[JettUnified] Failed to open container via NMS: " + e.getMessage());
            e.printStackTrace();
            // Any reflection or cast failure lands here; it logs the stack trace and then opens
            // the block the plain way.
            openContainerFallback(player, block);
        }
    }
    
    /**
     * Example: 54 gives 6 rows and GENERIC_9x6, and 9 gives GENERIC_9x1. 45 gives 5 rows and null,
     * since only 1, 3 and 6 rows are mapped; 5 leaves remainder 5 and also gives null.
     */
    private Object getMenuTypeForSize(int size) {
        try {
            int rows = size / 9;
            if (size % 9 != 0) return null;
            switch (rows) {
                case 1: return menuTypeGeneric9x1;
                case 3: return menuTypeGeneric9x3;
                case 6: return menuTypeGeneric9x6;
                default: return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Opens the player's ender chest for ender chest blocks and the block's inventory for other
     * containers, and does nothing for blocks that are not containers; failures are logged, not
     * rethrown.
     */
    private void openContainerFallback(Player player, Block block) {
        try {
            if (block.getType() == Material.ENDER_CHEST) {
                Inventory enderInv = player.getEnderChest();
                if (enderInv != null) {
                    player.openInventory(enderInv);
                }
            } else if (block.getState() instanceof Container container) {
                Inventory inv = container.getInventory();
                
                // For a double chest, opens the inventory of the left half's holder when that
                // holder is a Container; otherwise it opens the combined double-chest inventory.
                if (inv instanceof DoubleChestInventory doubleChest) {
                    Inventory leftInv = doubleChest.getLeftSide();
                    if (leftInv.getHolder() instanceof Container leftContainer) {
                        player.openInventory(leftContainer.getInventory());
                    } else {
                        player.openInventory(doubleChest);
                    }
                } else {
                    player.openInventory(inv);
                }
            }
        } catch (Exception e) {
            Bukkit.getLogger().warning("[JettUnified] Failed to open container (fallback): " + e.getMessage());
        }
    }
    
    /**
     * Marks horizontally adjacent chests of the same type as silent for the given player,
     * so both halves of a double chest are covered.
     */
    public void markDoubleChestHalfSilent(Block block, UUID uuid) {
        // Only chests and trapped chests form double chests; any other type returns at once.
        if (block.getType() != Material.CHEST && block.getType() != Material.TRAPPED_CHEST) return;
        
        // The four horizontal neighbours, along z and then x; y never changes.
        int[][] offsets = {{0,0,1}, {0,0,-1}, {1,0,0}, {-1,0,0}};
        for (int[] off : offsets) {
            Block adj = block.getRelative(off[0], off[1], off[2]);
            // Any neighbour of the same material is marked, and the block's own key is not marked
            // here; e.g. a chest at 10,64,-3 next to one at 11,64,-3 marks "world:11,64,-3".
            if (adj.getType() == block.getType()) {
                String adjKey = containerKey(adj.getLocation());
                markContainerSilent(adjKey, uuid);
            }
        }
    }
    
    public boolean isNmsReady() {
        return nmsContainerReady;
    }
    
    private void sendFakeQuitMessage(Player vanished) {
        // §e is the section-sign colour code for yellow, the colour of the game's own join and
        // leave lines.
        String msg = "§e" + vanished.getName() + " left the game";
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(vanished.getUniqueId())) continue;
            // Sent to the same players the vanished player was hidden from in vanish.
            if (viewer.hasPermission("jettunified.vanish.see")) continue;
            viewer.sendMessage(msg);
        }
    }

    private void sendFakeJoinMessage(Player appeared) {
        String msg = "§e" + appeared.getName() + " joined the game";
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(appeared.getUniqueId())) continue;
            // Permission holders are skipped, as they never received the matching quit line.
            if (viewer.hasPermission("jettunified.vanish.see")) continue;
            viewer.sendMessage(msg);
        }
    }
    
    private void cleanupPlayerState(UUID uuid) {
        // Removes every key whose opener is this UUID, running on the concurrent map's entry set
        // while other threads may update it.
        silentContainers.entrySet().removeIf(entry -> entry.getValue().equals(uuid));
    }
    
    /**
     * Forgets the player entirely without showing them or removing their metadata, unlike
     * unvanish; the game mode stored in VanishState is discarded with the state.
     */
    public void removeVanished(UUID uuid) {
        vanishedPlayers.remove(uuid);
        playerStates.remove(uuid);
        silentContainers.entrySet().removeIf(entry -> entry.getValue().equals(uuid));
    }
    
    /**
     * Makes each online vanished player visible to all online players and strips their metadata,
     * then clears all three collections; offline entries are simply dropped. Game modes are not
     * restored here, and no fake join line is sent.
     */
    public void cleanupAll() {
        for (UUID uuid : vanishedPlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                player.removeMetadata("vanished", plugin);
                for (Player viewer : Bukkit.getOnlinePlayers()) {
                    viewer.showPlayer(plugin, player);
                }
            }
        }
        vanishedPlayers.clear();
        playerStates.clear();
        silentContainers.clear();
    }
}
