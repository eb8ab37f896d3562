// Stand-in for the Paper API: a recipe and what it makes.
package org.bukkit.inventory;

public class Recipe {
    private final ItemStack result;

    public Recipe(ItemStack result) {
        this.result = result.clone();
    }

    /** A copy of what it makes. */
    public ItemStack getResult() {
        return result.clone();
    }
}
