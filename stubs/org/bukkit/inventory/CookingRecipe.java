// Stand-in for the Paper API: a furnace-like recipe: one input, one result (T: the kind of cooking, unused here).
package org.bukkit.inventory;

public class CookingRecipe<T> extends Recipe {
    private final RecipeChoice input;

    public CookingRecipe(ItemStack result, RecipeChoice input) {
        super(result);
        this.input = input;
    }

    public RecipeChoice getInputChoice() {
        return input;
    }
}
