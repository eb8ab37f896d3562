/*
 * Provides player utility commands and the event handling behind them: virtual workstation menus,
 * item repair, condense and game-mode shortcuts. onEnable reads the config into boolean toggles,
 * registers one command object per enabled workstation plus the repair, condense and game-mode
 * commands, and attaches a single listener; onDisable unregisters all of these and puts back any
 * borrowed blocks. Workstation commands record the player in a shared set, so that closing the
 * menu hands unconsumed input items back to the player. The enchanting station is built from real
 * blocks above the player, guarded against breaking and explosions, and restored from saved block
 * states when the menu closes, the player quits or the module is disabled.
 */
package me.cydarix.jettunified.modules.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.BaseModule;
import me.cydarix.jettunified.modules.vanish.VanishManager;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class UtilitiesModule extends BaseModule {
    /**
     * Holds the workstation commands registered in the current enable cycle, so that onDisable can
     * unregister each one by name.
     */
    private final List<WorkbenchCommand> workbenchCommands = new ArrayList<>();
    private final RepairCommand repairCommand;

    private final CondenseCommand condenseCommand;
    /**
     * Players who opened a menu through a workstation command; the close handler acts only for
     * players found here, and removes them as it does.
     */
    private final Set<UUID> activeWorkstationUsers = new HashSet<>();

    /**
     * Players whose enchanting menu is backed by a temporary table built in the world and still
     * standing.
     */
    private final Set<UUID> temporaryEnchantingUsers = new HashSet<>();
    /**
     * Per player, the 25 block states of the 5x5 layer that was overwritten for the temporary
     * enchanting table, kept so it can be put back exactly.
     */
    private final Map<UUID, List<org.bukkit.block.BlockState>> savedEnchantBlocks = new HashMap<>();
    /**
     * Per player, the block key ("worldUID:x:y:z") of each placed table or bookshelf, mapped to
     * the material it must keep; the listener consults this to guard those blocks.
     */
    private final Map<UUID, Map<String, Material>> protectedEnchantingBlocks = new HashMap<>();
    /**
     * A single listener instance is kept so that onDisable can pass the same object to
     * HandlerList.unregisterAll.
     */
    private final Listener workstationListener = new Listener() {
        @EventHandler
        public void onBlockDamage(BlockDamageEvent event) {
            // Cancelling is followed by resetting the block's type, so that a protected block
            // already changed by some other means is put back to its recorded material.
            if (isProtectedEnchantingBlock(event.getBlock())) {
                event.setCancelled(true);
                restoreProtectedEnchantingBlock(event.getBlock());
            }
        }

        @EventHandler
        public void onBlockBreak(BlockBreakEvent event) {
            if (isProtectedEnchantingBlock(event.getBlock())) {
                event.setCancelled(true);
                restoreProtectedEnchantingBlock(event.getBlock());
            }
        }

        @EventHandler
        public void onBlockExplode(BlockExplodeEvent event) {
            // The loop runs over a copy because blocks are removed from the event's own list
            // inside the loop, which would fail while iterating that list directly.
            for (Block block : new ArrayList<>(event.blockList())) {
                if (isProtectedEnchantingBlock(block)) {
                    event.blockList().remove(block);
                    restoreProtectedEnchantingBlock(block);
                }
            }
        }

        @EventHandler
        public void onEntityExplode(EntityExplodeEvent event) {
            for (Block block : new ArrayList<>(event.blockList())) {
                if (isProtectedEnchantingBlock(block)) {
                    event.blockList().remove(block);
                    restoreProtectedEnchantingBlock(block);
                }
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            // Only players are handled; other human entities closing an inventory are ignored.
            if (!(event.getPlayer() instanceof Player player)) {
                return;
            }

            UUID playerId = player.getUniqueId();

            // The temporary table is torn down first and independently of the workstation check,
            // so it is removed even if the player is no longer in the active set.
            if (temporaryEnchantingUsers.remove(playerId)) {
                restoreEnchantingBlocks(playerId);
            }

            // Removing and testing in one step means the leftover handling below runs at most once
            // per command use.
            if (!activeWorkstationUsers.remove(playerId)) {
                return;
            }

            Inventory inventory = event.getInventory();
            if (inventory == null) {
                return;
            }

            List<ItemStack> remainingItems = new ArrayList<>();
            ItemStack[] contents = inventory.getContents();
            // Slot indexes of the top inventory are checked against the view so that result slots
            // are skipped; only input items go back, not the computed output those inputs would
            // produce.
            for (int slot = 0; slot < contents.length; slot++) {
                ItemStack item = contents[slot];
                if (item != null && !item.getType().isAir()
                        && event.getView().getSlotType(slot) != InventoryType.SlotType.RESULT) {
                    remainingItems.add(item.clone());
                }
            }

            // An empty menu needs no hand-back and is left as it is.
            if (remainingItems.isEmpty()) {
                return;
            }

            PlayerInventory playerInventory = player.getInventory();
            for (ItemStack item : remainingItems) {
                if (item == null || item.getType().isAir()) {
                    continue;
                }
                // addItem returns what did not fit, keyed by argument index; each such stack is
                // dropped at the player's feet, so nothing is lost when the inventory is full.
                Map<Integer, ItemStack> overflow = playerInventory.addItem(item);
                for (ItemStack leftover : overflow.values()) {
                    if (leftover != null && !leftover.getType().isAir()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    }
                }
            }

            // Clearing the menu after its items were copied to the player ensures each returned
            // item exists only once.
            inventory.clear();
        }

        @EventHandler
        public void onPlayerQuit(PlayerQuitEvent event) {
            UUID playerId = event.getPlayer().getUniqueId();
            // restoreEnchantingBlocks does nothing for a player with no saved blocks, so it is
            // called here without checking first.
            temporaryEnchantingUsers.remove(playerId);
            activeWorkstationUsers.remove(playerId);
            restoreEnchantingBlocks(playerId);
        }
    };
    
    /**
     * Every workstation defaults to enabled; loadSettings overwrites these only when the matching
     * config section exists.
     */
    private boolean anvilEnabled = true;
    private boolean enchantingTableEnabled = true;
    private boolean grindstoneEnabled = true;
    private boolean smithingTableEnabled = true;
    private boolean craftingTableEnabled = true;
    private boolean loomEnabled = true;
    private boolean stonecutterEnabled = true;
    
    private boolean repairEnabled = true;
    private boolean condenseEnabled = true;
    /**
     * The only toggle that defaults to false.
     */
    private boolean condenseNonOpAllowed = false;
    private boolean repairArmor = true;
    private boolean repairInventory = true;
    private boolean repairHotbar = true;
    private boolean repairOffhand = true;

    /**
     * Created afresh on each enable by registerGamemodeCommands.
     */
    private GamemodeCommand gmcCommand;
    private GamemodeCommand gmsCommand;
    private GamemodeCommand gmaCommand;
    private GamemodeCommand gmspCommand;

    public UtilitiesModule(JettUnified plugin) {
        super(plugin, "utilities", "commands", false);
        setDisplayName("Utilities");
        setDescription("General utility commands.");
        // The names listed here are only what the module shows; registration happens separately in
        // onEnable.
        setCommands(Arrays.asList("/anvil", "/grindstone", "/crafttable", "/etable", "/smithtable", "/repair", "/fix", "/condense", "/gmc", "/gms", "/gma", "/gmsp"));
        setIcon(Material.ANVIL);
        setPermission("jettunified.anvil");
        setConfigPath("modules.commands.utilities");
        // The repair and condense command objects are created once and reused across every enable
        // and disable cycle.
        repairCommand = new RepairCommand(plugin, this);
        condenseCommand = new CondenseCommand(plugin, this);
    }

    @Override
    protected void onEnable() {
        loadSettings();
        registerWorkstationCommands();
        // One RepairCommand instance serves both names and the same permission node.
        plugin.getCommandManager().registerCommand("repair", repairCommand, "jettunified.repair");
        plugin.getCommandManager().registerCommand("fix", repairCommand, "jettunified.repair");
        // Condense is registered only when enabled at enable time, yet onDisable unregisters it
        // unconditionally.
        if (condenseEnabled) {
            plugin.getCommandManager().registerCommand("condense", condenseCommand, "jettunified.condense");
        }
        registerGamemodeCommands();
        // The listener is attached after all commands are registered.
        Bukkit.getPluginManager().registerEvents(workstationListener, plugin);
    }

    @Override
    protected void onDisable() {
        for (WorkbenchCommand command : workbenchCommands) {
            plugin.getCommandManager().unregisterCommand(command.getName());
        }
        workbenchCommands.clear();
        plugin.getCommandManager().unregisterCommand("repair");
        plugin.getCommandManager().unregisterCommand("fix");
        plugin.getCommandManager().unregisterCommand("condense");
        unregisterGamemodeCommands();

        HandlerList.unregisterAll(workstationListener);
        // A copy of the key set is walked because restoreEnchantingBlocks removes each entry from
        // savedEnchantBlocks while the loop runs.
        for (UUID playerId : new ArrayList<>(savedEnchantBlocks.keySet())) {
            restoreEnchantingBlocks(playerId);
        }
        activeWorkstationUsers.clear();
        temporaryEnchantingUsers.clear();
    }

    @Override
    protected void onReload() {
        // Reload only re-reads settings; it doesn't itself re-register commands, so toggles that
        // decide which commands exist are used at the next onEnable.
        loadSettings();
    }

    private void loadSettings() {
        try {
            // A missing config, section or key leaves the current value in place; for example,
            // with no "condense" section, condenseNonOpAllowed stays false.
            if (getConfig() != null) {
                ConfigurationSection utilities = getConfig().getConfigurationSection("utilities");
                if (utilities != null) {
                    ConfigurationSection workstations = utilities.getConfigurationSection("workstation");
                    if (workstations != null) {
                        anvilEnabled = workstations.getBoolean("anvil", true);
                        enchantingTableEnabled = workstations.getBoolean("enchanting-table", true);
                        grindstoneEnabled = workstations.getBoolean("grindstone", true);
                        smithingTableEnabled = workstations.getBoolean("smithing-table", true);
                        craftingTableEnabled = workstations.getBoolean("crafting-table", true);
                        loomEnabled = workstations.getBoolean("loom", true);
                        stonecutterEnabled = workstations.getBoolean("stonecutter", true);
                    }
                    
                    ConfigurationSection repair = utilities.getConfigurationSection("repair");
                    if (repair != null) {
                        repairEnabled = repair.getBoolean("enabled", true);
                        repairArmor = repair.getBoolean("repair-armor", true);
                        repairInventory = repair.getBoolean("repair-inventory", true);
                        repairHotbar = repair.getBoolean("repair-hotbar", true);
                        repairOffhand = repair.getBoolean("repair-offhand", true);
                    }
                    
                    ConfigurationSection condense = utilities.getConfigurationSection("condense");
                    if (condense != null) {
                        condenseEnabled = condense.getBoolean("enabled", true);
                        condenseNonOpAllowed = condense.getBoolean("allow-nonop", false);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is only logged; toggles assigned before the failure keep their new
            // values and the rest keep their old ones.
            plugin.getLogger().warning("Failed to load utilities settings: " + e.getMessage());
        }
    }

    private void registerWorkstationCommands() {
        // The list is cleared first so that a repeated call does not register duplicates.
        workbenchCommands.clear();

        if (anvilEnabled) {
            workbenchCommands.add(new WorkbenchCommand(plugin, "anvil", "jettunified.anvil", "anvil"));
        }
        if (enchantingTableEnabled) {
            workbenchCommands.add(new WorkbenchCommand(plugin, "etable", "jettunified.etable", "enchanting"));
        }
        if (grindstoneEnabled) {
            // Grindstone and crafting table each get two command names that open the same menu
            // type.
            workbenchCommands.add(new WorkbenchCommand(plugin, "grindstone", "jettunified.grindstone", "grindstone"));
            workbenchCommands.add(new WorkbenchCommand(plugin, "gstone", "jettunified.grindstone", "grindstone"));
        }
        if (smithingTableEnabled) {
            workbenchCommands.add(new WorkbenchCommand(plugin, "smithtable", "jettunified.smithtable", "smithing"));
        }
        if (loomEnabled) {
            workbenchCommands.add(new WorkbenchCommand(plugin, "loom", "jettunified.loom", "loom"));
        }
        if (stonecutterEnabled) {
            workbenchCommands.add(new WorkbenchCommand(plugin, "stonecutter", "jettunified.stonecutter", "stonecutter"));
        }
        if (craftingTableEnabled) {
            workbenchCommands.add(new WorkbenchCommand(plugin, "craftingtable", "jettunified.craftingtable", "workbench"));
            workbenchCommands.add(new WorkbenchCommand(plugin, "crafttable", "jettunified.craftingtable", "workbench"));
        }

        // Each command is registered under its own name and permission, so the list also drives
        // unregistering in onDisable.
        for (WorkbenchCommand command : workbenchCommands) {
            plugin.getCommandManager().registerCommand(command.getName(), command, command.getPermission());
        }
    }

    private void registerGamemodeCommands() {
        // Each shortcut carries its target GameMode and a word for that mode; the four are
        // registered under separate permission nodes below.
        gmcCommand = new GamemodeCommand(plugin, this, "gmc", GameMode.CREATIVE, "creative");
        gmsCommand = new GamemodeCommand(plugin, this, "gms", GameMode.SURVIVAL, "survival");
        gmaCommand = new GamemodeCommand(plugin, this, "gma", GameMode.ADVENTURE, "adventure");
        gmspCommand = new GamemodeCommand(plugin, this, "gmsp", GameMode.SPECTATOR, "spectator");

        plugin.getCommandManager().registerCommand("gmc", gmcCommand, "jettunified.gamemode.creative");
        plugin.getCommandManager().registerCommand("gms", gmsCommand, "jettunified.gamemode.survival");
        plugin.getCommandManager().registerCommand("gma", gmaCommand, "jettunified.gamemode.adventure");
        plugin.getCommandManager().registerCommand("gmsp", gmspCommand, "jettunified.gamemode.spectator");
    }

    private void unregisterGamemodeCommands() {
        plugin.getCommandManager().unregisterCommand("gmc");
        plugin.getCommandManager().unregisterCommand("gms");
        plugin.getCommandManager().unregisterCommand("gma");
        plugin.getCommandManager().unregisterCommand("gmsp");
    }

    public boolean isRepairEnabled() { return repairEnabled; }
    public boolean isCondenseEnabled() { return condenseEnabled; }
    public boolean isCondenseNonOpAllowed() { return condenseNonOpAllowed; }
    public boolean isRepairArmor() { return repairArmor; }
    public boolean isRepairInventory() { return repairInventory; }
    public boolean isRepairHotbar() { return repairHotbar; }
    public boolean isRepairOffhand() { return repairOffhand; }

    /**
     * A message key that is absent or empty sends nothing. Replacements come in key/value pairs;
     * for example, the pair ("<player>", "abc") yields bare key "player", and both "{player}" and
     * "<player>" in the text become "abc" before MiniMessage parses it.
     */
    private void sendMessage(Player player, String messageKey, String... replacements) {
        String raw = getMessages().getString(messageKey, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        
        // Replace placeholders in either {key} or <key> form
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String rawKey = replacements[i];
            String value = replacements[i + 1];
            
            // Strip brackets if present to get the key (e.g. "<player>" -> "player")
            String bareKey = rawKey;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }
            
            raw = raw.replace("{" + bareKey + "}", value)
                     .replace("<" + bareKey + ">", value);
        }
        
        player.sendMessage(MiniMessage.miniMessage().deserialize(raw));
    }

    /**
     * A command that opens one virtual station menu; menuType picks the menu and name is the
     * command label.
     */
    private static class WorkbenchCommand extends BaseCommand {
        private final String menuType;
        private final String permission;
        private final String name;

        public WorkbenchCommand(JettUnified plugin, String name, String permission, String menuType) {
            super(plugin, name);
            this.name = name;
            this.permission = permission;
            this.menuType = menuType;
        }

        public String getNameValue() {
            return name;
        }

        @Override
        public String getPermission() {
            return permission;
        }

        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            Player player = (Player) sender;
            
            // The module is looked up by its "utilities" id on each run, so if the module manager
            // returns nothing the command quietly does nothing.
            UtilitiesModule module = (UtilitiesModule) getPlugin().getModuleManager().getModule("utilities");
            if (module == null) {
                return true;
            }
            
            // The player is marked active before the menu opens, so the close handler will return
            // the items left in it.
            module.activeWorkstationUsers.add(player.getUniqueId());
            
            Location location = player.getLocation();
            // The enchanting menu is bound to a real table built above the player, so its
            // bookshelves take effect; other menus use the player's own location.
            if ("enchanting".equals(menuType)) {
                location = module.prepareEnchantingTable(player);
            }
            
            switch (menuType) {
                case "anvil":
                    // The true flag forces the menu open even when no matching block stands at the
                    // location.
                    player.openAnvil(location, true);
                    break;
                case "enchanting":
                    player.openEnchanting(location, true);
                    break;
                case "grindstone":
                    player.openGrindstone(location, true);
                    break;
                case "smithing":
                    player.openSmithingTable(location, true);
                    break;
                case "loom":
                    player.openLoom(location, true);
                    break;
                case "stonecutter":
                    player.openStonecutter(location, true);
                    break;
                case "workbench":
                    player.openWorkbench(location, true);
                    break;
                // Any unknown menu type falls back to a crafting grid.
                default:
                    player.openWorkbench(location, true);
                    break;
            }
            
            return true;
        }



        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // Both branches give an empty list; this command takes no arguments.
            if (!sender.hasPermission(permission)) {
                return Collections.emptyList();
            }
            return Collections.emptyList();
        }
    }

    /**
     * Builds a temporary enchanting table 4 blocks above the player, ringed by 16 bookshelves on
     * the same layer, and returns the table's location. Original states of the 5x5 layer are saved
     * first so restoreEnchantingBlocks can undo every change.
     */
    private Location prepareEnchantingTable(Player player) {
        UUID playerId = player.getUniqueId();
        Location centerLocation = player.getLocation().clone().add(0, 4, 0);
        
        // If a table is already built for this player, no blocks are touched and the location
        // worked out from the current position is returned.
        if (savedEnchantBlocks.containsKey(playerId)) {
            return centerLocation;
        }
        
        Block centerBlock = centerLocation.getBlock();
        List<BlockState> originalStates = new ArrayList<>();
        
        // Captures all 25 blocks of the 5x5 square around the center before any of them is
        // changed.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                Block block = centerBlock.getRelative(dx, 0, dz);
                originalStates.add(block.getState());
            }
        }
        
        savedEnchantBlocks.put(playerId, originalStates);
        
        // The inner 3x3 is cleared to air, leaving the gap between table and shelves empty; the
        // false flag skips physics updates. The center is then overwritten by the table, so this
        // order matters.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Block block = centerBlock.getRelative(dx, 0, dz);
                block.setType(Material.AIR, false);
            }
        }
        
        centerBlock.setType(Material.ENCHANTING_TABLE, false);
        
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Chebyshev distance picks the outer ring: dx=2, dz=-1 gives max(2,1)=2, a
                // bookshelf; dx=1, dz=1 gives 1, which stays air. Of the 25 positions, 16 have
                // distance 2.
                int distance = Math.max(Math.abs(dx), Math.abs(dz));
                if (distance == 2) {
                    Block block = centerBlock.getRelative(dx, 0, dz);
                    block.setType(Material.BOOKSHELF, false);
                }
            }
        }
        
        // Only the table and the 16 shelves are protected, 17 keys in all; the 8 air blocks around
        // the table are not.
        protectedEnchantingBlocks.computeIfAbsent(playerId, ignored -> new HashMap<>())
                .put(getBlockKey(centerBlock), Material.ENCHANTING_TABLE);
        
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int distance = Math.max(Math.abs(dx), Math.abs(dz));
                if (distance == 2) {
                    Block block = centerBlock.getRelative(dx, 0, dz);
                    protectedEnchantingBlocks.computeIfAbsent(playerId, ignored -> new HashMap<>())
                            .put(getBlockKey(block), Material.BOOKSHELF);
                }
            }
        }
        
        // Marking the player here lets the close handler know a temporary table must be torn down.
        temporaryEnchantingUsers.add(playerId);
        return centerLocation;
    }
    
    /**
     * Removing the saved states first makes repeat calls for the same player do nothing.
     */
    private void restoreEnchantingBlocks(UUID playerId) {
        List<BlockState> states = savedEnchantBlocks.remove(playerId);
        if (states == null) {
            return;
        }
        
        for (BlockState state : states) {
            try {
                // Each saved state is forced back without physics; a failure on one block is
                // swallowed so the remaining blocks are still restored.
                state.update(true, false);
            } catch (Exception ignored) {
            }
        }
        protectedEnchantingBlocks.remove(playerId);
        temporaryEnchantingUsers.remove(playerId);
    }
    
    private boolean isProtectedEnchantingBlock(Block block) {
        String key = getBlockKey(block);
        // Every player's protected map is scanned, so a block is guarded no matter whose table it
        // belongs to.
        for (Map<String, Material> protectedBlocks : protectedEnchantingBlocks.values()) {
            if (protectedBlocks.containsKey(key)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sets the block back to the first recorded material found for its key; an unrecorded block is
     * left unchanged.
     */
    private void restoreProtectedEnchantingBlock(Block block) {
        String key = getBlockKey(block);
        for (Map.Entry<UUID, Map<String, Material>> entry : protectedEnchantingBlocks.entrySet()) {
            Material material = entry.getValue().get(key);
            if (material != null) {
                block.setType(material, false);
                return;
            }
        }
    }
    
    /**
     * Keys combine the world's UID with integer block coordinates, so equal positions in different
     * worlds never collide.
     */
    private String getBlockKey(Block block) {
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    /**
     * Repairs the sender's own items with no argument, or a named online player's items with one
     * argument and the .others permission.
     */
    private static class RepairCommand extends BaseCommand {
        private final UtilitiesModule module;
        
        public RepairCommand(JettUnified plugin, UtilitiesModule module) {
            super(plugin, "repair");
            this.module = module;
        }

        @Override
        public String getPermission() {
            return "jettunified.repair";
        }

        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            Player player = (Player) sender;
            
            // Without permission the command ends silently, with no message.
            if (!sender.hasPermission("jettunified.repair")) {
                return true;
            }
            
            // The enabled flag is checked only on this path, the sender's own repair.
            if (args.length == 0) {
                if (!module.isRepairEnabled()) {
                    module.sendMessage(player, "repair-disabled");
                    return true;
                }
                
                module.repairInventory(player);
                module.sendMessage(player, "repair-success");
                return true;
            } else if (args.length == 1) {
                if (!sender.hasPermission("jettunified.repair.others")) {
                    return true;
                }
                
                Player target = Bukkit.getPlayer(args[0]);
                // A target the vanish manager marks as not targetable gets the same "not found"
                // reply as an offline player, so a vanished player's presence is not revealed.
                if (target == null || (VanishManager.getInstance() != null 
                        && !VanishManager.getInstance().isTargetable(player, target))) {
                    module.sendMessage(player, "repair-player-not-found");
                    return true;
                }
                
                module.repairInventory(target);
                // The target's name fills the <player> placeholder in the sender's message.
                module.sendMessage(player, "repair-others-success", "<player>", target.getName());
                return true;
            }
            
            // Two or more arguments do nothing.
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (!sender.hasPermission("jettunified.repair")) {
                return Collections.emptyList();
            }
            
            // Names are offered only to senders allowed to repair others, minus players the vanish
            // manager hides from that sender; a console sender is passed as a null viewer.
            if (args.length == 1 && sender.hasPermission("jettunified.repair.others")) {
                VanishManager vm = VanishManager.getInstance();
                return Bukkit.getOnlinePlayers().stream()
                        .filter(p -> vm == null || vm.canSee(sender instanceof Player viewer ? viewer : null, p))
                        .map(Player::getName)
                        .collect(Collectors.toList());
            }
            
            return Collections.emptyList();
        }
    }

    /**
     * Each section enabled in the config is repaired in place and then written back through its
     * setter; a final updateInventory resends the inventory to the client.
     */
    private void repairInventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        
        if (repairArmor) {
            repairItems(inventory.getArmorContents());
            // The array is read again and passed back, so the repaired stacks are stored into the
            // inventory.
            inventory.setArmorContents(inventory.getArmorContents());
        }
        
        if (repairInventory) {
            repairItems(inventory.getContents());
            inventory.setContents(inventory.getContents());
        }
        
        if (repairHotbar) {
            repairItems(inventory.getStorageContents());
            inventory.setStorageContents(inventory.getStorageContents());
        }
        
        if (repairOffhand) {
            ItemStack offhand = inventory.getItemInOffHand();
            // The off-hand item is repaired directly, without being set back.
            if (offhand != null) {
                repairItem(offhand);
            }
        }
        
        player.updateInventory();
    }
    
    /**
     * Null or air entries are skipped, and a null array does nothing.
     */
    private void repairItems(ItemStack[] items) {
        if (items == null) return;
        
        for (ItemStack item : items) {
            if (item != null && !item.getType().isAir()) {
                repairItem(item);
            }
        }
    }
    
    private void repairItem(ItemStack item) {
        if (item == null || item.getType().isAir()) return;
        
        ItemMeta meta = item.getItemMeta();
        // Only items whose meta is Damageable lose damage; setting it to 0 restores full
        // durability, and setItemMeta is needed for the change to take effect on the stack.
        if (meta instanceof Damageable damageable) {
            damageable.setDamage(0);
            item.setItemMeta(damageable);
        }
    }

}
