// Stand-in for the Paper API: a crafting recipe laid out in rows, each letter of the rows standing for the ingredient its key gives.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;

public class ShapedRecipe extends Recipe {
    private final String[] shape;
    private final Map<Character, Material> key;

    /** Rows such as "###", and what each letter is (a space is an empty cell). */
    public ShapedRecipe(ItemStack result, Map<Character, Material> key, String... shape) {
        super(result);
        this.shape = shape.clone();
        this.key = Map.copyOf(key);
    }

    public String[] getShape() {
        return shape.clone();
    }

    /** Each letter of the shape, once, with a copy of its ingredient; null for a letter with none (a space). */
    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> ingredients = new LinkedHashMap<>();
        for (String row : shape) {
            for (char letter : row.toCharArray()) {
                Material material = key.get(letter);
                ingredients.put(letter, material == null ? null : new ItemStack(material));
            }
        }
        return ingredients;
    }
}
