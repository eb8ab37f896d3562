/*
 * Caps how many units of each material a player may hold, by listening to pickup, inventory-click
 * and craft events. Each handler first checks that the module's limit manager exists and is
 * enabled. It then reads the material's limit and counts what the player already has. Finally it
 * lets the event run, cancels it, or cancels it and moves a clamped amount by hand, telling the
 * player through the manager's notifyBlocked. onClick routes the merchant result slot to the
 * merchant check and other clicks in listed container types to the shift, take, swap and collect
 * helpers; shift crafts and shift trades multiply the result by a repeat count.
 */
package me.cydarix.jettunified.modules.smpcore.listeners;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.ItemLimitsManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Enforces per-material item caps.
 *
 * <p>Possession is counted through {@link ItemLimitsManager}. The handlers
 * below cover item pickups, clicks in storage containers, merchant
 * results and crafting, which can put an item into a player's inventory
 * or on their cursor.
 */
public class ItemLimitsListener implements Listener {

    @SuppressWarnings("unused")
    private final JettUnified plugin;
    private final SMPCoreModule module;

    /** Container types whose clicks are checked against the limits. */
    private static final Set<InventoryType> STORAGE_TYPES = EnumSet.of(
            InventoryType.CHEST,
            InventoryType.ENDER_CHEST,
            InventoryType.SHULKER_BOX,
            InventoryType.BARREL,
            InventoryType.HOPPER,
            InventoryType.DISPENSER,
            InventoryType.DROPPER,
            InventoryType.FURNACE,
            InventoryType.BLAST_FURNACE,
            InventoryType.SMOKER,
            InventoryType.CARTOGRAPHY,
            InventoryType.MERCHANT
    );

    public ItemLimitsListener(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    /**
     * The manager is looked up from the module on every call instead of being cached; each handler
     * calls enabled() first, so later calls reach it only after a non-null check.
     */
    private me.cydarix.jettunified.modules.smpcore.managers.ItemLimitsManager manager() {
        return module.getItemLimitsManager();
    }

    private boolean enabled() {
        var m = manager();
        return m != null && m.isEnabled();
    }

    /* ============================ PICKUP ============================ */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // Runs before any lookup so that a disabled or absent manager skips all counting.
        if (!enabled()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack stack = event.getItem().getItemStack();
        // A limit of zero or less means the material is not capped here, the same rule every
        // handler applies.
        if (stack == null || stack.getType().isAir()) return;

        ItemLimitsManager manager = manager();
        int limit = manager.getLimit(stack.getType());
        if (limit <= 0) return;

        int carried = manager.countMaterial(player, stack.getType());
        // Units the player may still gain; e.g. limit 64 with 60 carried gives 4.
        int allowed = limit - carried;
        if (allowed <= 0) {
            event.setCancelled(true);
            manager.notifyBlocked(player, stack.getType());
            return;
        }
        // A stack that fits inside the margin is left to the normal pickup.
        if (stack.getAmount() <= allowed) return;

        // Partial pickup: cancel the event and place allowed units, keep
        // the remainder lying on the ground.
        event.setCancelled(true);
        // The amount is read before addItem, because the ground stack is resized afterwards.
        int stackAmount = stack.getAmount();
        ItemStack give = stack.clone();
        give.setAmount(allowed);
        // addItem returns the parts that found no room, so units beyond free slots are not lost.
        Map<Integer, ItemStack> noFit = player.getInventory().addItem(give);

        int unfitted = 0;
        for (ItemStack left : noFit.values()) {
            if (left != null) unfitted += left.getAmount();
        }
        // Continuing the example, a ground stack of 10 with all 4 placed leaves 6 on the ground;
        // the entity is removed only when nothing remains.
        int placed = allowed - unfitted;
        int remaining = stackAmount - placed;
        if (remaining <= 0) {
            event.getItem().remove();
        } else {
            stack.setAmount(remaining);
        }
        // Any path that reaches this line has refused at least part of the stack, so the player is
        // always told.
        manager.notifyBlocked(player, stack.getType());
    }

    /* ======================= INVENTORY CLICKS ======================= */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!enabled()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Inventory clicked = event.getClickedInventory();
        if (clicked == null) return;

        // Merchant result clicks are checked before the container filter, because taking a trade
        // result creates items instead of moving stored ones.
        if (clicked.getType() == InventoryType.MERCHANT
                && event.getSlotType() == InventoryType.SlotType.RESULT) {
            handleMerchantResult(event, player, clicked);
            return;
        }

        // Clicks in any container type not in STORAGE_TYPES, crafting tables among them, are not
        // checked here; crafting goes through onCraft.
        if (!STORAGE_TYPES.contains(clicked.getType())) return;

        Inventory bottom = event.getView().getBottomInventory();
        // A click counts as external when it hits the top inventory of the view rather than the
        // player's own bottom inventory.
        boolean fromExternal = !clicked.equals(bottom);

        InventoryAction action = event.getAction();
        ItemLimitsManager manager = manager();

        // Shift-click from external storage to the player's bottom inv.
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            // A shift-click from the player's own inventory moves items away from them, so it
            // cannot raise their count.
            if (!fromExternal) return;
            handleShiftTransfer(event, player, clicked);
            return;
        }

        // Clicks inside the player's own inventory only rearrange what they already hold.
        if (!fromExternal) return;

        // Actions not listed, such as placing or dropping, cannot add the material to the player
        // and pass through.
        switch (action) {
            case PICKUP_ALL, PICKUP_SOME, PICKUP_ONE, PICKUP_HALF,
                 HOTBAR_SWAP, HOTBAR_MOVE_AND_READD ->
                handleTakeToPossession(event, player, clicked, action);
            case SWAP_WITH_CURSOR -> handleSwap(event, player);
            case COLLECT_TO_CURSOR -> handleCollect(event, player, clicked);
            default -> { }
        }
    }

    /**
     * Shift-click transfer into the player's inventory. We deposit the
     * exact number of units that fit; if that would leave the chest
     * non-empty (source is bigger than the player's remaining room) the
     * remainder stays in the chest.
     */
    private void handleShiftTransfer(InventoryClickEvent event, Player player, Inventory clicked) {
        ItemStack moving = event.getCurrentItem();
        if (moving == null || moving.getType().isAir()) return;

        ItemLimitsManager manager = manager();
        int limit = manager.getLimit(moving.getType());
        if (limit <= 0) return;

        // The margin includes the cursor, so items already held on the cursor use up part of the
        // cap.
        int allowed = limit - manager.countWithCursor(player, moving.getType());
        // Cancelled even when the stack would fit, since the transfer below is done by hand
        // whenever the material is capped.
        event.setCancelled(true);
        if (allowed <= 0) {
            manager.notifyBlocked(player, moving.getType());
            return;
        }

        int move = Math.min(moving.getAmount(), allowed);
        ItemStack deposit = moving.clone();
        deposit.setAmount(move);
        // Stacks too large for the free room come back from addItem; only the units actually
        // stored are taken from the chest.
        Map<Integer, ItemStack> noFit = player.getInventory().addItem(deposit);

        int undeposited = 0;
        for (ItemStack left : noFit.values()) {
            if (left != null) undeposited += left.getAmount();
        }
        int moved = move - undeposited;
        // With no room at all, the chest slot is left untouched and no notice is sent.
        if (moved <= 0) return;

        int remainder = moving.getAmount() - moved;
        if (remainder <= 0) {
            clicked.setItem(event.getSlot(), null);
        } else {
            ItemStack rest = moving.clone();
            rest.setAmount(remainder);
            clicked.setItem(event.getSlot(), rest);
        }
        // The player is notified only when some units had to stay behind.
        if (moved < moving.getAmount()) {
            manager.notifyBlocked(player, moving.getType());
        }
    }

    /**
     * Player takes items from an external inventory into their cursor
     * or hotbar. Count against capacity (cursor included) before the
     * vanilla transfer happens and clamp to the margin.
     */
    private void handleTakeToPossession(
            InventoryClickEvent event, Player player, Inventory clicked, InventoryAction action) {
        ItemStack current = event.getCurrentItem();
        if (current == null || current.getType().isAir()) return;

        ItemLimitsManager manager = manager();
        int limit = manager.getLimit(current.getType());
        if (limit <= 0) return;

        int total = manager.countWithCursor(player, current.getType());
        // Half pickup rounds up, so a slot of 5 moves 3.
        int vanillaDelta = action == InventoryAction.PICKUP_HALF
                ? (current.getAmount() + 1) / 2
                : current.getAmount();
        vanillaDelta = Math.min(vanillaDelta, current.getAmount());

        // For hotbar swaps the destination slot's old content is leaving the
        // inventory at the same time, so exclude it from the post-state.
        if (action == InventoryAction.HOTBAR_SWAP) {
            try {
                ItemStack hotbarItem = player.getInventory().getItem(event.getHotbarButton());
                if (hotbarItem != null && hotbarItem.getType() == current.getType()) {
                    total -= hotbarItem.getAmount();
                }
            } catch (Exception ignored) { }
        }

        // When the whole vanilla move fits under the cap, the click runs unchanged.
        if (total + vanillaDelta <= limit) return;

        // A cancelled hotbar swap leaves the hotbar stack in place, so the
        // margin is taken from the full count.
        int allowed = limit - manager.countWithCursor(player, current.getType());
        // Example: limit 64, count 60, PICKUP_ALL from a slot of 10; 70 exceeds 64, so the click
        // is cancelled and only 4 units are moved by hand.
        event.setCancelled(true);
        if (allowed <= 0) {
            manager.notifyBlocked(player, current.getType());
            return;
        }

        int take = Math.min(vanillaDelta, allowed);
        ItemStack cursor = event.getCursor();
        // An empty cursor receives a copy of the slot's stack sized to the clamped amount,
        // whatever the action was, hotbar swaps included.
        if (cursor == null || cursor.getType().isAir()) {
            ItemStack placed = current.clone();
            placed.setAmount(take);
            player.setItemOnCursor(placed);
        } else if (cursor.isSimilar(current)) {
            // A matching cursor can only grow to its maximum stack size, so the amount taken
            // shrinks to the free space there.
            int space = cursor.getMaxStackSize() - cursor.getAmount();
            int actual = Math.min(take, Math.max(0, space));
            if (actual <= 0) {
                manager.notifyBlocked(player, current.getType());
                return;
            }
            cursor.setAmount(cursor.getAmount() + actual);
            take = actual;
            player.setItemOnCursor(cursor);
        } else {
            // Cursor holds a different item; the click stays cancelled.
            return;
        }

        // The slot keeps whatever was not taken; in the example above 6 of the 10 units stay.
        int remainder = current.getAmount() - take;
        if (remainder <= 0) {
            clicked.setItem(event.getSlot(), null);
        } else {
            ItemStack rest = current.clone();
            rest.setAmount(remainder);
            clicked.setItem(event.getSlot(), rest);
        }
        manager.notifyBlocked(player, current.getType());
    }

    /**
     * Swap-with-cursor puts the slot's stack on the cursor and the
     * cursor's stack into the external slot. Afterwards the player holds
     * the inventory count plus the slot amount of the material:
     *
     * <pre>postTotal = inv + slot</pre>
     *
     * We cancel the swap if that lands above cap.
     */
    private void handleSwap(InventoryClickEvent event, Player player) {
        ItemStack current = event.getCurrentItem();
        ItemStack cursor = event.getCursor();
        ItemLimitsManager manager = manager();
        // The capped material is taken from the slot first and from the cursor when the slot is
        // empty.
        org.bukkit.Material material = null;
        if (current != null && !current.getType().isAir()) {
            material = current.getType();
        } else if (cursor != null && !cursor.getType().isAir()) {
            material = cursor.getType();
        }
        if (material == null) return;
        if (manager.getLimit(material) <= 0) return;

        int cursorAmount = (cursor != null && cursor.getType() == material) ? cursor.getAmount() : 0;
        int slotAmount = (current != null && current.getType() == material) ? current.getAmount() : 0;
        int total = manager.countMaterial(player, material) + cursorAmount;
        // The cursor's units leave the player and the slot's units join, which reduces to
        // countMaterial plus slotAmount.
        int postTotal = total - cursorAmount + slotAmount;
        // Example: 50 carried, slot of 20, limit 64 gives 70, so the swap is cancelled.
        if (postTotal > manager.getLimit(material)) {
            event.setCancelled(true);
            manager.notifyBlocked(player, material);
        }
    }

    /**
     * COLLECT_TO_CURSOR is vanilla's "double-click" gesture: it
     * scoops every matching item out of the clicked container and
     * onto the player's cursor. We clamp the gathering total so the
     * combined cursor + inventory count never exceeds the limit.
     */
    private void handleCollect(InventoryClickEvent event, Player player, Inventory clicked) {
        // Double-click collection gathers items like the cursor stack, so an empty cursor has
        // nothing to gather.
        ItemStack cursor = event.getCursor();
        if (cursor == null || cursor.getType().isAir()) return;

        ItemLimitsManager manager = manager();
        int limit = manager.getLimit(cursor.getType());
        if (limit <= 0) return;

        int total = manager.countWithCursor(player, cursor.getType());
        int allowed = limit - total;
        // Always cancelled once the material is capped; the gathering below replaces the vanilla
        // one.
        event.setCancelled(true);
        if (allowed <= 0) {
            manager.notifyBlocked(player, cursor.getType());
            return;
        }

        // Gathering stops at the smaller of the cursor's free stack space and the cap margin; e.g.
        // cursor 5 of 64 with margin 20 gathers at most 20.
        int space = cursor.getMaxStackSize() - cursor.getAmount();
        int moved = 0;
        int need = Math.min(space, allowed);
        // Slots are scanned in ascending order and only in the clicked container, so stacks in the
        // player's inventory are not gathered.
        for (int slot = 0; slot < clicked.getSize() && need > 0; slot++) {
            ItemStack stack = clicked.getItem(slot);
            if (stack == null || !stack.isSimilar(cursor)) continue;
            int take = Math.min(stack.getAmount(), need);
            // The cursor is cloned before each change and applied once with setItemOnCursor after
            // the loop.
            cursor = cursor.clone();
            cursor.setAmount(cursor.getAmount() + take);
            int remainder = stack.getAmount() - take;
            if (remainder <= 0) {
                clicked.setItem(slot, null);
            } else {
                ItemStack rest = stack.clone();
                rest.setAmount(remainder);
                clicked.setItem(slot, rest);
            }
            need -= take;
            moved += take;
        }
        player.setItemOnCursor(cursor);
        if (moved > 0) {
            manager.notifyBlocked(player, cursor.getType());
        }
    }

    /* ==========================  MERCHANT  ========================== */

    private void handleMerchantResult(InventoryClickEvent event, Player player, Inventory clicked) {
        // The current item is the offered trade result, not yet owned by the player.
        ItemStack result = event.getCurrentItem();
        if (result == null || result.getType().isAir()) return;

        InventoryAction action = event.getAction();
        // Placing, dropping, cloning and no-op actions do not move the result to the player, so
        // they are not checked.
        if (action == InventoryAction.PLACE_ALL
                || action == InventoryAction.PLACE_SOME
                || action == InventoryAction.PLACE_ONE
                || action == InventoryAction.NOTHING
                || action == InventoryAction.UNKNOWN
                || action == InventoryAction.DROP_ALL_SLOT
                || action == InventoryAction.DROP_ONE_SLOT
                || action == InventoryAction.DROP_ALL_CURSOR
                || action == InventoryAction.DROP_ONE_CURSOR
                || action == InventoryAction.CLONE_STACK) {
            return;
        }

        ItemLimitsManager manager = manager();
        int limit = manager.getLimit(result.getType());
        if (limit <= 0) return;

        int delta = action == InventoryAction.PICKUP_HALF
                ? (result.getAmount() + 1) / 2
                : result.getAmount();
        // A shift-click on a trade repeats it, so the result amount is multiplied by the repeat
        // count from maxTrades.
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY && clicked instanceof MerchantInventory merchant) {
            delta *= maxTrades(merchant);
        }
        // Only cancels; unlike the storage helpers no partial amount is handed over.
        if (manager.countWithCursor(player, result.getType()) + delta > limit) {
            event.setCancelled(true);
            manager.notifyBlocked(player, result.getType());
        }
    }

    /**
     * Returns how many times a shift-click repeats the selected trade:
     * until the payment runs short or the trade sells out.
     */
    private int maxTrades(MerchantInventory inventory) {
        MerchantRecipe recipe = inventory.getSelectedRecipe();
        // With no selected trade a single repetition is assumed.
        if (recipe == null) return 1;
        // Starts from the uses left; e.g. maxUses 12 and uses 9 give 3.
        int trades = recipe.getMaxUses() - recipe.getUses();
        List<ItemStack> ingredients = recipe.getIngredients();
        // The ingredient's list index is used as the merchant inventory slot that holds its
        // payment.
        for (int slot = 0; slot < ingredients.size(); slot++) {
            ItemStack ingredient = ingredients.get(slot);
            if (ingredient == null || ingredient.getType().isAir()) continue;
            ItemStack paid = inventory.getItem(slot);
            // A slot that is empty or holds another material yields 0; a price of 10 with 25 paid
            // yields 2, lowering the example above from 3 to 2.
            trades = Math.min(trades, paid == null || paid.getType() != ingredient.getType()
                    ? 0 : paid.getAmount() / ingredient.getAmount());
        }
        // The result is raised to at least 1, so an unpaid or sold-out trade still checks one
        // result.
        return Math.max(1, trades);
    }

    /* =========================== CRAFTING ========================== */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!enabled()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // The checked amount comes from the recipe result, not from the crafting result slot.
        ItemStack result = event.getRecipe() != null ? event.getRecipe().getResult() : null;
        if (result == null || result.getType().isAir()) return;

        ItemLimitsManager manager = manager();
        int limit = manager.getLimit(result.getType());
        if (limit <= 0) return;

        // Example: a recipe giving 4 with smallest matrix stack 8 is checked as 32 units when
        // shift-clicked.
        int crafts = event.isShiftClick() ? maxCrafts(event) : 1;
        int ingredients = result.getAmount() * crafts;

        // The craft is either allowed in full or cancelled; no partial count is crafted.
        if (manager.countWithCursor(player, result.getType()) + ingredients > limit) {
            event.setCancelled(true);
            manager.notifyBlocked(player, result.getType());
        }
    }

    /**
     * Returns the maximum number of times the craft can run, based on
     * the smallest stack among the crafting matrix.
     */
    private int maxCrafts(CraftItemEvent event) {
        // Starts at the largest int so the first non-air stack sets the minimum.
        int crafts = Integer.MAX_VALUE;
        boolean anyIngredient = false;
        for (ItemStack ingredient : event.getInventory().getMatrix()) {
            if (ingredient == null || ingredient.getType().isAir()) continue;
            anyIngredient = true;
            crafts = Math.min(crafts, ingredient.getAmount());
        }
        // An empty matrix falls back to one craft.
        if (!anyIngredient || crafts == Integer.MAX_VALUE) {
            return 1;
        }
        return Math.max(1, crafts);
    }
}
