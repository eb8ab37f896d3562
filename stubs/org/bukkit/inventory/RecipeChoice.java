// Stand-in for the Paper API: what a recipe accepts in a slot: any of some materials, or an exact item.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            // No empty-list check here, unlike Paper, which throws.
            this.choices = List.of(choices);
        }

        public List<Material> getChoices() {
            return choices;
        }
    }

    final class ExactChoice implements RecipeChoice {
        private final ItemStack item;

        public ExactChoice(ItemStack item) {
            this.item = item.clone();
        }

        public ItemStack getItemStack() {
            return item.clone();
        }
    }
}
