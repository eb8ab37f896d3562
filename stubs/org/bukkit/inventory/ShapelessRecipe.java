// Stand-in for the Paper API: a crafting recipe whose ingredients go anywhere in the grid.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

public class ShapelessRecipe extends Recipe {
    private final List<Material> ingredients;

    public ShapelessRecipe(ItemStack result, Material... ingredients) {
        super(result);
        this.ingredients = List.of(ingredients);
    }

    /** A copy of each ingredient, one item apiece. */
    public List<ItemStack> getIngredientList() {
        List<ItemStack> list = new ArrayList<>();
        for (Material material : ingredients) {
            list.add(new ItemStack(material));
        }
        return list;
    }
}
