/*
 * Builds a 27-slot chest menu that links to three enchant-limit sub-menus and a back button, and
 * routes clicks in it. open creates the inventory with an EnchantMenuHolder marker, fills the
 * buttons with counts read from the enchantlimiter module config and the certified item manager,
 * and pads the border with glass panes. It then swaps any earlier listener for a fresh
 * EnchantMenuListener before showing the menu. That listener recognises the menu by its holder,
 * cancels every click and drag while it is open, and on a button slot closes the menu and opens
 * the chosen screen on a scheduled task. The three sub-GUIs are created lazily on first request
 * and then reused by this instance.
 */
package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class EnchantMenu {

    private final JettUnified plugin;
    private final SMPCoreModule module;
    private final MainMenuGUI mainMenuGUI;

    /**
     * Holds the one listener this instance has registered; open replaces it and unregisterListener
     * clears it, so it is null before the first open and after unregistering.
     */
    private EnchantMenuListener listener;

    /**
     * Built on first use by the getters below and kept for this instance's lifetime, so each
     * sub-menu is constructed at most once per EnchantMenu.
     */
    private BlockEnchantGUI blockEnchantGUI;
    private BypassItemsGUI bypassItemsGUI;
    private CertifiedItemsGUI certifiedItemsGUI;

    /**
     * Slots in the 3x9 grid (row = slot / 9): 11, 13 and 15 sit in the middle row with one empty
     * slot between them, and 22 is the centre of the bottom row.
     */
    private static final int BLOCK_ENCHANTS_SLOT = 11;
    private static final int BYPASS_ITEMS_SLOT = 13;
    private static final int CERTIFIED_ITEMS_SLOT = 15;
    private static final int BACK_SLOT = 22;

    public EnchantMenu(
            JettUnified plugin,
            SMPCoreModule module,
            MainMenuGUI mainMenuGUI
    ) {
        this.plugin = plugin;
        this.module = module;
        this.mainMenuGUI = mainMenuGUI;
    }

    /**
     * Lazily constructs the sub-menu on the first call, passing this menu along, and returns that
     * same instance on every later call; the two getters below follow the same pattern.
     */
    public BlockEnchantGUI getBlockEnchantGUI() {

        if (blockEnchantGUI == null) {
            blockEnchantGUI = new BlockEnchantGUI(
                    plugin,
                    module,
                    this
            );
        }

        return blockEnchantGUI;
    }

    public BypassItemsGUI getBypassItemsGUI() {

        if (bypassItemsGUI == null) {
            bypassItemsGUI = new BypassItemsGUI(
                    plugin,
                    module,
                    this
            );
        }

        return bypassItemsGUI;
    }

    public CertifiedItemsGUI getCertifiedItemsGUI() {

        if (certifiedItemsGUI == null) {
            certifiedItemsGUI = new CertifiedItemsGUI(
                    plugin,
                    module,
                    this
            );
        }

        return certifiedItemsGUI;
    }

    /**
     * Private shorthand used by the listener's scheduled tasks, so a sub-menu is only built when
     * its button is first clicked rather than when this menu opens.
     */
    private BlockEnchantGUI blockEnchantGUI() {
        return getBlockEnchantGUI();
    }

    private BypassItemsGUI bypassItemsGUI() {
        return getBypassItemsGUI();
    }

    private CertifiedItemsGUI certifiedItemsGUI() {
        return getCertifiedItemsGUI();
    }

    public void open(Player player) {

        // The holder has to exist before the inventory because createInventory takes it, and it is
        // how the listener later tells this menu apart from any other inventory.
        EnchantMenuHolder holder =
                new EnchantMenuHolder();

        Inventory inventory =
                Bukkit.createInventory(
                        holder,
                        27,
                        Component.text("§6Enchant Limits")
                );

        // Closes the loop so the holder's getInventory returns the menu it marks; until this call
        // it would return null.
        holder.setInventory(inventory);

        // Counts are read fresh on each open, so the lore always reflects the configuration at the
        // moment the menu is shown.
        int blockedCount =
                getBlockedCount();

        int bypassCount =
                getBypassCount();

        // Unlike the two counts above, this one comes from the certified item manager rather than
        // from the enchantlimiter config.
        int certifiedCount =
                module.getCertifiedItemManager()
                        .getCertifiedCount();

        inventory.setItem(
                BLOCK_ENCHANTS_SLOT,
                createBlockEnchantsItem(blockedCount)
        );

        inventory.setItem(
                BYPASS_ITEMS_SLOT,
                createBypassItemsItem(bypassCount)
        );

        inventory.setItem(
                CERTIFIED_ITEMS_SLOT,
                createCertifiedItemsItem(certifiedCount)
        );

        inventory.setItem(
                BACK_SLOT,
                createBackItem()
        );

        // Runs after the buttons are placed because it only fills empty slots; the back arrow in
        // slot 22 is therefore left in place.
        fillBorders(inventory);

        // Removing the previous listener first keeps at most one listener per instance registered;
        // otherwise repeated opens would stack handlers and a single click would schedule the same
        // sub-menu open once per stacked listener.
        unregisterListener();

        listener =
                new EnchantMenuListener();

        plugin.getServer()
                .getPluginManager()
                .registerEvents(
                        listener,
                        plugin
                );

        player.openInventory(inventory);
    }

    /**
     * Counts top-level entries of the enchantlimiter config that are sections with blocked set to
     * true. For example, keys enabled, sharpness {blocked: true}, mending {blocked: false} and
     * bypass-items (a list) give 1: enabled is skipped by name, bypass-items because it is not a
     * section, mending because its flag is false.
     */
    private int getBlockedCount() {

        int count = 0;

        YamlConfiguration config =
                module.getFeatureManager()
                        .getModuleConfig("enchantlimiter");

        // With no enchantlimiter config loaded the menu still opens and simply shows zero.
        if (config == null) {
            return 0;
        }

        for (String key : config.getKeys(false)) {

            if (key.equals("enabled")) {
                continue;
            }

            if (!config.isConfigurationSection(key)) {
                continue;
            }

            // An entry with no blocked key counts as not blocked because of the false default.
            if (!config.getBoolean(key + ".blocked", false)) {
                continue;
            }

            count++;
        }

        return count;
    }

    /**
     * Returns how many map entries are listed under bypass-items; a missing key yields an empty
     * list and so 0.
     */
    private int getBypassCount() {

        YamlConfiguration config =
                module.getFeatureManager()
                        .getModuleConfig("enchantlimiter");

        if (config == null) {
            return 0;
        }

        return config
                .getMapList("bypass-items")
                .size();
    }

    private ItemStack createBlockEnchantsItem(
            int blockedCount
    ) {

        ItemStack item =
                new ItemStack(
                        Material.ENCHANTED_BOOK
                );

        ItemMeta meta =
                item.getItemMeta();

        // Without meta the item cannot carry a name or lore, so the bare book is returned and the
        // menu still shows a clickable icon in the slot.
        if (meta == null) {
            return item;
        }

        meta.displayName(
                Component.text("§6§lBlock Enchantments")
        );

        List<Component> lore =
                new ArrayList<>();

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§7Block specific enchantments from being"
                )
        );

        lore.add(
                Component.text(
                        "§7used on the server, or set max levels."
                )
        );

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§7Controls both anvil and enchant table."
                )
        );

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§8Currently blocking: §c"
                                + blockedCount
                                + " §8enchantment(s)"
                )
        );

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§7§lClick to configure."
                )
        );

        meta.lore(lore);

        // Hides attribute lines in the tooltip so only the custom lore is shown; the same flag is
        // set on every icon in this menu.
        meta.addItemFlags(
                ItemFlag.HIDE_ATTRIBUTES
        );

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Builds the bypass button; the same meta check, lore layout and flag as the block button
     * apply, with the count shown after the description.
     */
    private ItemStack createBypassItemsItem(
            int bypassCount
    ) {

        ItemStack item =
                new ItemStack(
                        Material.NETHERITE_SWORD
                );

        ItemMeta meta =
                item.getItemMeta();

        // Falls back to a plain sword, without name or lore, when no meta is available.
        if (meta == null) {
            return item;
        }

        meta.displayName(
                Component.text("§6§lBypass Items")
        );

        List<Component> lore =
                new ArrayList<>();

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§7Add specific item types to bypass"
                )
        );

        lore.add(
                Component.text(
                        "§7enchantment blocks and level limits."
                )
        );

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§7All items of this type will bypass"
                )
        );

        lore.add(
                Component.text(
                        "§7restrictions for any player."
                )
        );

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§8Bypass items: §a"
                                + bypassCount
                )
        );

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§7§lClick to configure."
                )
        );

        meta.lore(lore);

        meta.addItemFlags(
                ItemFlag.HIDE_ATTRIBUTES
        );

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Builds the certified items button; its lore also shows the command that adds a held item,
     * and the count comes from the certified item manager rather than from the config.
     */
    private ItemStack createCertifiedItemsItem(
            int certifiedCount
    ) {

        ItemStack item =
                new ItemStack(
                        Material.NETHER_STAR
                );

        ItemMeta meta =
                item.getItemMeta();

        if (meta == null) {
            return item;
        }

        meta.displayName(
                Component.text("§b§lCertified Items")
        );

        List<Component> lore =
                new ArrayList<>();

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§7Allow specific individual items to bypass"
                )
        );

        lore.add(
                Component.text(
                        "§7all Enchant Limiter restrictions."
                )
        );

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§7Certified items ignore:"
                )
        );

        lore.add(
                Component.text(
                        "§8• Maximum enchant levels"
                )
        );

        lore.add(
                Component.text(
                        "§8• Disabled enchantments"
                )
        );

        lore.add(
                Component.text(
                        "§8• Future enchant restrictions"
                )
        );

        lore.add(
                Component.text(
                        "§8• Block Item deletions"
                )
        );

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§7Certified items also bypass"
                )
        );

        lore.add(
                Component.text(
                        "§7Block Item restrictions."
                )
        );

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§7Useful for:"
                )
        );

        lore.add(
                Component.text(
                        "§8• Tournament rewards"
                )
        );

        lore.add(
                Component.text(
                        "§8• Event prizes"
                )
        );

        lore.add(
                Component.text(
                        "§8• Rare artifacts"
                )
        );

        lore.add(
                Component.text(
                        "§8• Staff-created equipment"
                )
        );

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§eCommand:"
                )
        );

        lore.add(
                Component.text(
                        "§f/certified addhelditem"
                )
        );

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§8Certified items: §b"
                                + certifiedCount
                )
        );

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§7§lLeft Click"
                )
        );

        lore.add(
                Component.text(
                        "§7§lOpen Certified Items"
                )
        );

        meta.lore(lore);

        meta.addItemFlags(
                ItemFlag.HIDE_ATTRIBUTES
        );

        item.setItemMeta(meta);

        return item;
    }

    /**
     * The back arrow; clicking slot 22 returns the player to mainMenuGUI through the listener.
     */
    private ItemStack createBackItem() {

        ItemStack item =
                new ItemStack(
                        Material.ARROW
                );

        ItemMeta meta =
                item.getItemMeta();

        if (meta == null) {
            return item;
        }

        meta.displayName(
                Component.text("§8Back")
        );

        List<Component> lore =
                new ArrayList<>();

        lore.add(Component.empty());

        lore.add(
                Component.text(
                        "§7Return to main menu."
                )
        );

        meta.lore(lore);

        meta.addItemFlags(
                ItemFlag.HIDE_ATTRIBUTES
        );

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Fills the top row (0–8), the bottom row (18–26) and the two middle-row edges (9 and 17),
     * skipping any slot that already holds an item. With the back arrow in 22 this places 19
     * panes, while the middle-row gaps at 10, 12, 14 and 16 stay empty.
     */
    private void fillBorders(
            Inventory inventory
    ) {

        // One filler stack is built and reused for every border slot instead of creating a pane
        // per slot.
        ItemStack filler =
                createFillerPane();

        for (int i = 0; i < 9; i++) {

            if (inventory.getItem(i) == null) {
                inventory.setItem(
                        i,
                        filler
                );
            }
        }

        for (int i = 18; i < 27; i++) {

            if (inventory.getItem(i) == null) {
                inventory.setItem(
                        i,
                        filler
                );
            }
        }

        if (
                inventory.getItem(9)
                        == null
        ) {

            inventory.setItem(
                    9,
                    filler
            );
        }

        if (
                inventory.getItem(17)
                        == null
        ) {

            inventory.setItem(
                    17,
                    filler
            );
        }
    }

    private ItemStack createFillerPane() {

        ItemStack filler =
                new ItemStack(
                        Material.BLACK_STAINED_GLASS_PANE
                );

        ItemMeta meta =
                filler.getItemMeta();

        if (meta != null) {

            // An empty display name keeps the pane from showing its default item name when
            // hovered.
            meta.displayName(
                    Component.empty()
            );

            meta.addItemFlags(
                    ItemFlag.HIDE_ATTRIBUTES
            );

            filler.setItemMeta(meta);
        }

        return filler;
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing,
     * and open calls it itself before registering again.
     */
    public void unregisterListener() {

        if (listener != null) {

            HandlerList.unregisterAll(
                    listener
            );

            listener = null;
        }
    }

    /**
     * Marker holder used only for the instanceof checks in the listener; it stores the inventory
     * it marks so getInventory can hand it back.
     */
    public static final class EnchantMenuHolder
            implements InventoryHolder {

        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        void setInventory(
                Inventory inventory
        ) {
            this.inventory = inventory;
        }
    }

    /**
     * Inner class so its handlers can read the enclosing menu's plugin, main menu and lazily built
     * sub-menus through EnchantMenu.this.
     */
    public final class EnchantMenuListener
            implements Listener {

        @EventHandler
        public void onInventoryClick(
                InventoryClickEvent event
        ) {

            // getInventory returns the top inventory of the open view, so this matches any click
            // while this menu is open, including clicks in the player's own inventory below it.
            if (
                    !(
                            event.getInventory()
                                    .getHolder()
                            instanceof EnchantMenuHolder
                    )
            ) {
                return;
            }

            // Cancelled before any slot checks, so no item can be taken from or placed into the
            // menu, and shift-clicks from the player's inventory are blocked as well.
            event.setCancelled(true);

            if (
                    !(
                            event.getWhoClicked()
                            instanceof Player player
                    )
            ) {
                return;
            }

            // Raw slots 0–26 are the menu itself; clicks in the player's inventory give 27 and
            // above, and clicks outside the window give a negative value, so both are ignored
            // after cancelling.
            int slot =
                    event.getRawSlot();

            if (
                    slot < 0
                            || slot
                            >= event.getInventory()
                            .getSize()
            ) {
                return;
            }

            // Each button closes the menu and defers the next open to a scheduled task, so the new
            // inventory is not opened while this click event is still being processed.
            if (slot == BACK_SLOT) {

                player.closeInventory();

                EnchantMenu.this.plugin
                        .getServer()
                        .getScheduler()
                        .runTask(
                                EnchantMenu.this.plugin,
                                () ->
                                        EnchantMenu.this.mainMenuGUI.open(player)
                        );

                return;
            }

            // Sub-menus are opened at page 0, so they always start from their first page.
            if (slot == BLOCK_ENCHANTS_SLOT) {

                player.closeInventory();

                EnchantMenu.this.plugin
                        .getServer()
                        .getScheduler()
                        .runTask(
                                EnchantMenu.this.plugin,
                                () ->
                                        EnchantMenu.this
                                                .blockEnchantGUI()
                                                .open(
                                                        player,
                                                        0
                                                )
                        );

                return;
            }

            if (slot == BYPASS_ITEMS_SLOT) {

                player.closeInventory();

                EnchantMenu.this.plugin
                        .getServer()
                        .getScheduler()
                        .runTask(
                                EnchantMenu.this.plugin,
                                () ->
                                        EnchantMenu.this
                                                .bypassItemsGUI()
                                                .open(
                                                        player,
                                                        0
                                                )
                        );

                return;
            }

            // Slots without a button, such as the filler panes, fall through every branch and only
            // keep the cancellation.
            if (slot == CERTIFIED_ITEMS_SLOT) {

                player.closeInventory();

                EnchantMenu.this.plugin
                        .getServer()
                        .getScheduler()
                        .runTask(
                                EnchantMenu.this.plugin,
                                () ->
                                        EnchantMenu.this
                                                .certifiedItemsGUI()
                                                .open(
                                                        player,
                                                        0
                                                )
                        );
            }
        }

        @EventHandler
        public void onInventoryDrag(
                InventoryDragEvent event
        ) {

            // Drags are cancelled whenever this menu is the top inventory, so items cannot be
            // spread across its slots.
            if (
                    event.getInventory()
                            .getHolder()
                    instanceof EnchantMenuHolder
            ) {
                event.setCancelled(true);
            }
        }

        /**
         * Only filters on the holder and returns in every case, so closing the menu leaves the
         * listener registered until the next open or an explicit unregisterListener call.
         */
        @EventHandler
        public void onInventoryClose(
                InventoryCloseEvent event
        ) {

            if (
                    !(
                            event.getInventory()
                                    .getHolder()
                            instanceof EnchantMenuHolder
                    )
            ) {
                return;
            }
        }
    }
}
