// Stand-in for the Paper API: a trade a merchant offers, what it asks for and how often it was made.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {
    private final List<ItemStack> ingredients = new ArrayList<>();
    private int uses;
    private int maxUses;

    public List<ItemStack> getIngredients() {
        return ingredients;
    }

    public int getUses() {
        return uses;
    }

    public int getMaxUses() {
        return maxUses;
    }
}
