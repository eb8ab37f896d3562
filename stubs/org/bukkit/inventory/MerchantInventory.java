// Stand-in for the Paper API: a trading screen's slots, and who the player trades with.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class MerchantInventory extends Inventory {
    private final Merchant merchant;

    public MerchantInventory(Merchant merchant, InventoryType type, String title) {
        super(null, type, 3, title);
        this.merchant = merchant;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    /** The trade picked on the screen; the stand-in server has no trades, so none is. */
    public MerchantRecipe getSelectedRecipe() {
        return null;
    }
}
