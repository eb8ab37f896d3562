/*
 * Lists every WorldRule except the Nether and End hostile rules in a paginated 54-slot menu. A
 * stored feature flag of true is displayed as "DISABLED", and clicking a rule flips that flag. The
 * mob spawning item stands for three flags, and the click type picks which one to flip. Building a
 * page replaces this instance's listener. The listener recognises the menu by its
 * WorldRulesHolder, cancels all clicks and drags, and recovers the page number by parsing the view
 * title, because the holder stores no page. Every change closes the inventory and reopens the same
 * page on the next tick, so the items reflect the new state.
 */
package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.WorldRule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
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

/**
 * Paginated GUI menu for World Rules configuration.
 *
 * DISABLE_MOB_SPAWNING is shown with Overworld / Nether / End lore; the
 * Nether and End hostile rules are toggled through that item.
 */
public class WorldRulesMenu {

    private final JettUnified plugin;
    private final SMPCoreModule module;
    private final MainMenuGUI mainMenuGUI;
    /**
     * The listener registered by the latest openPage; it is null before the first page is built
     * and after unregisterListener.
     */
    private WorldRulesGuiListener listener;

    // GUI layout constants
    private static final int ITEMS_PER_PAGE = 28;
    /**
     * Middle of the bottom row (slots 45–53).
     */
    private static final int BACK_SLOT = 49;
    /**
     * Bottom-left corner; an arrow is placed here only when a previous page exists.
     */
    private static final int PREV_SLOT = 45;
    /**
     * Bottom-right corner; an arrow is placed here only when a later page exists.
     */
    private static final int NEXT_SLOT = 53;

    /**
     * Columns 1–7 of rows 1–4, which is 28 slots matching ITEMS_PER_PAGE. Everything around them
     * is left for fillBorders.
     */
    private static final List<Integer> RULE_SLOTS = Arrays.asList(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    );

    // DISABLE_HOSTILE_NETHER and DISABLE_HOSTILE_END get no item of their own;
    // they are toggled through the mob spawning item.
    private static final WorldRule[] RULES = Arrays.stream(WorldRule.values())
            .filter(r -> r != WorldRule.DISABLE_HOSTILE_NETHER
                    && r != WorldRule.DISABLE_HOSTILE_END)
            .toArray(WorldRule[]::new);
    /**
     * Rounds up, so 30 rules give ceil(30 / 28) = 2 pages. Math.max keeps at least one page even
     * with no rules.
     */
    private static final int TOTAL_PAGES = Math.max(1, (int) Math.ceil((double) RULES.length / ITEMS_PER_PAGE));

    /**
     * Creates a new WorldRulesMenu instance.
     *
     * @param plugin the JettUnified plugin instance
     * @param module the SMPCore module instance
     * @param mainMenuGUI the main menu GUI instance for navigation
     */
    public WorldRulesMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI) {
        this.plugin = plugin;
        this.module = module;
        this.mainMenuGUI = mainMenuGUI;
    }

    /**
     * Opens the world rules menu for a player.
     *
     * @param player the player to open the menu for
     */
    public void open(Player player) {
        openPage(player, 0);
    }

    /**
     * Opens the world rules menu at a specific page.
     *
     * @param player the player to open the menu for
     * @param page the page index (0-based)
     */
    private void openPage(Player player, int page) {
        WorldRulesHolder holder = new WorldRulesHolder();
        // With a single page the title carries no page suffix, and parsePageFromTitle then falls
        // back to page 0. Page index 0 of 2 yields "World Rules - Page 1/2" once colour codes are
        // removed.
        String title = "§6World Rules";
        if (TOTAL_PAGES > 1) {
            title += " §7- Page " + (page + 1) + "/" + TOTAL_PAGES;
        }
        // The holder is created first because createInventory needs it. It is then linked back so
        // getInventory returns this inventory.
        Inventory inv = plugin.getServer().createInventory(holder, 54, Component.text(title));
        holder.setInventory(inv);

        // On page index 1 with 30 rules, start = 28 and end = min(56, 30) = 30, so two rules are
        // drawn.
        int start = page * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, RULES.length);

        for (int i = start; i < end; i++) {
            int slotIndex = i - start;
            // Stops if RULE_SLOTS ever has fewer entries than ITEMS_PER_PAGE.
            if (slotIndex >= RULE_SLOTS.size()) break;
            WorldRule rule = RULES[i];
            // A true flag means the rule's restriction is active, so it is shown as disabled.
            boolean disabled = module.getFeatureManager().isEnabled(rule.path());
            inv.setItem(RULE_SLOTS.get(slotIndex), createRuleItem(rule, disabled));
        }

        // Standard bottom controls
        inv.setItem(BACK_SLOT, createBackItem());
        // Runs after the rule and back items because it only fills empty slots. The arrows placed
        // next then overwrite the filler at slots 45 and 53.
        fillBorders(inv);

        // Page navigation arrows
        if (TOTAL_PAGES > 1) {
            if (page > 0) {
                // The previous page's human-readable number equals the current 0-based index. From
                // index 1 the text reads "Go to page 1".
                inv.setItem(PREV_SLOT, createNavArrow("§ePrevious Page", "§7Go to page " + page));
            }
            if (page < TOTAL_PAGES - 1) {
                inv.setItem(NEXT_SLOT, createNavArrow("§eNext Page", "§7Go to page " + (page + 2)));
            }
        }

        // Replaces any earlier listener from this instance so reopening does not stack handlers.
        unregisterListener();
        listener = new WorldRulesGuiListener();
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);

        // The open is deferred to the scheduler, so the inventory is shown on a later tick rather
        // than inside the caller.
        plugin.getServer().getScheduler().runTask(plugin, () -> player.openInventory(inv));
    }

    private ItemStack createRuleItem(WorldRule rule, boolean disabled) {
        ItemStack item = new ItemStack(rule.icon());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.displayName(deserialize("<gold><bold>" + rule.displayName() + "</bold></gold>"));

        List<Component> lore = new ArrayList<>();

        // DISABLE_MOB_SPAWNING gets special dimension-aware lore
        if (rule == WorldRule.DISABLE_MOB_SPAWNING) {
            buildMobSpawningLore(lore);
            meta.lore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
            return item;
        }

        // Standard rule lore (single toggle)
        lore.add(Component.empty());
        if (disabled) {
            lore.add(Component.text("§7Status: §cDISABLED"));
        } else {
            lore.add(Component.text("§7Status: §aENABLED"));
        }
        lore.add(Component.empty());
        // The enabledInfo lines are paired with the "Click to enable" prompt, and the disabledInfo
        // lines with "Click to disable".
        if (disabled) {
            for (String line : rule.enabledInfo()) {
                lore.add(Component.text("§7" + line));
            }
            // note() must not return null, since isEmpty is called on it directly. An empty note
            // adds no line.
            if (!rule.note().isEmpty()) {
                lore.add(Component.text("§8" + rule.note()));
            }
            lore.add(Component.empty());
            lore.add(Component.text("§7Click to §aenable§7."));
        } else {
            for (String line : rule.disabledInfo()) {
                lore.add(Component.text("§7" + line));
            }
            if (!rule.note().isEmpty()) {
                lore.add(Component.text("§8" + rule.note()));
            }
            lore.add(Component.empty());
            lore.add(Component.text("§7Click to §cdisable§7."));
        }
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createNavArrow(String name, String description) {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        // Without item meta, a plain arrow with no name or lore is returned.
        if (meta == null) return item;
        meta.displayName(Component.text(name));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text(description));
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Fills the top row (0–8), the bottom row (45–53) and the left and right edge slots of rows
     * 1–4. Occupied slots are skipped, so the back item at 49 survives.
     */
    private void fillBorders(Inventory inv) {
        ItemStack filler = createFillerPane();
        int size = 54;
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }
        for (int i = 45; i < size; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }
        if (inv.getItem(9) == null) inv.setItem(9, filler);
        if (inv.getItem(17) == null) inv.setItem(17, filler);
        if (inv.getItem(18) == null) inv.setItem(18, filler);
        if (inv.getItem(26) == null) inv.setItem(26, filler);
        if (inv.getItem(27) == null) inv.setItem(27, filler);
        if (inv.getItem(35) == null) inv.setItem(35, filler);
        if (inv.getItem(36) == null) inv.setItem(36, filler);
        if (inv.getItem(44) == null) inv.setItem(44, filler);
    }

    private ItemStack createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.displayName(Component.text("§cBack"));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("§7Return to main menu."));
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createFillerPane() {
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            // An empty display name keeps the pane's hover tooltip blank.
            meta.displayName(Component.empty());
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            pane.setItemMeta(meta);
        }
        return pane;
    }

    /**
     * Null or empty input gives an empty component. Text is parsed as MiniMessage only when it
     * contains both "<" and ">". If parsing throws, the raw string is returned as plain text with
     * its tags visible.
     */
    private Component deserialize(String input) {
        if (input == null || input.isEmpty()) return Component.empty();
        try {
            if (input.contains("<") && input.contains(">")) {
                return MiniMessage.miniMessage().deserialize(input);
            }
        } catch (Exception ignored) {
        }
        return Component.text(input);
    }

    /**
     * Builds lore for DISABLE_MOB_SPAWNING showing all three dimensions.
     */
    private void buildMobSpawningLore(List<Component> lore) {
        // The three flags are read independently, so each dimension can show a different status.
        boolean overworldBlocked = module.getFeatureManager().isEnabled(WorldRule.DISABLE_MOB_SPAWNING.path());
        boolean netherBlocked = module.getFeatureManager().isEnabled(WorldRule.DISABLE_HOSTILE_NETHER.path());
        boolean endBlocked = module.getFeatureManager().isEnabled(WorldRule.DISABLE_HOSTILE_END.path());

        lore.add(Component.empty());
        lore.add(Component.text("§7Controls hostile mob spawning:"));
        lore.add(Component.text("§fLeft Click §7→ Overworld"));
        lore.add(Component.text("§fRight Click §7→ Nether"));
        lore.add(Component.text("§fShift + Right Click §7→ End"));
        lore.add(Component.empty());
        lore.add(Component.text("§fOverworld: " + (overworldBlocked ? "§cDisabled" : "§aEnabled")));
        lore.add(Component.text("§fNether: " + (netherBlocked ? "§cDisabled" : "§aEnabled")));
        lore.add(Component.text("§fEnd: " + (endBlocked ? "§cDisabled" : "§aEnabled")));
        lore.add(Component.empty());
        lore.add(Component.text("§8Passive animals use their own rule."));
    }

    /**
     * Handles click for DISABLE_MOB_SPAWNING; the click type selects the dimension.
     */
    private void toggleMobSpawningDimension(Player player, boolean isShiftClick, boolean isRightClick, boolean isLeftClick) {
        // Shift + right is checked before plain right because a shift-right click also reports as
        // a right click. Any left click selects the Overworld. Other click types change nothing,
        // yet the caller still reopens the page.
        WorldRule dimensionRule;
        String dimensionName;
        if (isRightClick && isShiftClick) {
            dimensionRule = WorldRule.DISABLE_HOSTILE_END;
            dimensionName = "End";
        } else if (isRightClick) {
            dimensionRule = WorldRule.DISABLE_HOSTILE_NETHER;
            dimensionName = "Nether";
        } else if (isLeftClick) {
            dimensionRule = WorldRule.DISABLE_MOB_SPAWNING;
            dimensionName = "Overworld";
        } else {
            return;
        }

        boolean nowDisabled = toggleRule(dimensionRule);
        if (nowDisabled) {
            player.sendMessage(Component.text("§c" + dimensionName + " hostile mob spawning has been disabled."));
        } else {
            player.sendMessage(Component.text("§a" + dimensionName + " hostile mob spawning has been enabled."));
        }
    }

    /**
     * Reads the flag, writes its negation and returns the new value, so true means the rule is now
     * disabled.
     */
    private boolean toggleRule(WorldRule rule) {
        boolean currentlyDisabled = module.getFeatureManager().isEnabled(rule.path());
        boolean newState = !currentlyDisabled;
        module.getFeatureManager().setFeature(rule.path(), newState);
        return newState;
    }

    /** Unregisters the click/close/drag listener for this menu. */
    public void unregisterListener() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
    }

    /**
     * Marks an inventory as a world rules page. The listener checks only this class, so any
     * instance's open page matches.
     */
    public static class WorldRulesHolder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        /**
         * Package-private, so only code in this package can link the inventory after creation.
         */
        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    public final class WorldRulesGuiListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            // The match is by holder class, not by the instance that built the page.
            if (!(event.getInventory().getHolder() instanceof WorldRulesHolder)) return;
            // Cancelled before every other check, so no item can be taken from any slot of the
            // menu.
            event.setCancelled(true);

            if (!(event.getWhoClicked() instanceof Player player)) return;
            int slot = event.getRawSlot();
            // Clicks in the player's own inventory have raw slots at or beyond the top inventory's
            // size and are ignored.
            if (slot < 0 || slot >= event.getInventory().getSize()) return;

            // Back button
            if (slot == BACK_SLOT) {
                // The menu is closed now, and the main menu opens on the next tick.
                player.closeInventory();
                plugin.getServer().getScheduler().runTask(plugin, () -> mainMenuGUI.open(player));
                return;
            }

            // Page navigation
            if (slot == PREV_SLOT) {
                // Slot 45 holds filler on the first page, so the currentPage > 0 check turns a
                // click there into a no-op.
                int currentPage = parsePageFromTitle(event.getView().getTitle());
                if (currentPage > 0) {
                    player.closeInventory();
                    int prevPage = currentPage - 1;
                    plugin.getServer().getScheduler().runTask(plugin,
                            () -> openPage(player, prevPage));
                    return;
                }
                return;
            }
            if (slot == NEXT_SLOT) {
                // On the last page slot 53 holds filler, and the bound check ignores the click.
                int currentPage = parsePageFromTitle(event.getView().getTitle());
                if (currentPage < TOTAL_PAGES - 1) {
                    player.closeInventory();
                    int nextPage = currentPage + 1;
                    plugin.getServer().getScheduler().runTask(plugin,
                            () -> openPage(player, nextPage));
                    return;
                }
                return;
            }

            // Rule clicks
            int currentPage = parsePageFromTitle(event.getView().getTitle());
            // The page comes from the title because the holder carries no page number.
            int start = currentPage * ITEMS_PER_PAGE;
            // indexOf returns -1 for border and control slots. On page index 1, slot 20 is list
            // position 8, giving rule index 36.
            int slotIndex = RULE_SLOTS.indexOf(slot);
            if (slotIndex >= 0) {
                int ruleIndex = start + slotIndex;
                // Empty rule slots on a short last page point past the end of RULES and are
                // ignored.
                if (ruleIndex < RULES.length) {
                    WorldRule rule = RULES[ruleIndex];

                    // DISABLE_MOB_SPAWNING uses dimension-aware click handling
                    if (rule == WorldRule.DISABLE_MOB_SPAWNING) {
                        // The click flags are passed separately so the dimension can be chosen by
                        // click type.
                        toggleMobSpawningDimension(player, event.isShiftClick(), event.isRightClick(), event.isLeftClick());
                        player.closeInventory();
                        plugin.getServer().getScheduler().runTask(plugin, () -> openPage(player, currentPage));
                        return;
                    }

                    // Every other rule flips on any click type.
                    boolean nowDisabled = toggleRule(rule);
                    if (nowDisabled) {
                        player.sendMessage(Component.text("§c✖ §7" + rule.displayName() + " §7has been §cdisabled§7."));
                    } else {
                        player.sendMessage(Component.text("§a✔ §7" + rule.displayName() + " §7has been §aenabled§7."));
                    }
                    // The same page is reopened on the next tick so the item's status and lore are
                    // redrawn.
                    player.closeInventory();
                    plugin.getServer().getScheduler().runTask(plugin, () -> openPage(player, currentPage));
                }
            }
        }

        /**
         * Removes colour codes, takes the text after the last " - Page " (8 characters long) up to
         * the slash, and subtracts one. "World Rules - Page 2/3" gives index 1. Any missing marker
         * or parse failure gives 0.
         */
        private int parsePageFromTitle(String title) {
            try {
                String clean = title.replaceAll("§[0-9a-fk-or]", "");
                int dashIndex = clean.lastIndexOf(" - Page ");
                if (dashIndex < 0) return 0;
                String pageStr = clean.substring(dashIndex + 8);
                int slashIndex = pageStr.indexOf("/");
                if (slashIndex < 0) return 0;
                return Integer.parseInt(pageStr.substring(0, slashIndex)) - 1;
            } catch (Exception e) {
                return 0;
            }
        }

        @EventHandler
        public void onInventoryDrag(InventoryDragEvent event) {
            // Drags are cancelled because they do not go through the click handler.
            if (event.getInventory().getHolder() instanceof WorldRulesHolder) {
                event.setCancelled(true);
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            // Nothing happens on close. The listener stays registered until the next openPage or
            // unregisterListener.
            if (!(event.getInventory().getHolder() instanceof WorldRulesHolder)) return;
        }
    }
}
