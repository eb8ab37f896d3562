/*
 * Implements a player-only condense command that turns stacks of compactable items into their
 * compacted form. It first scans the server's registered recipes for ones that make one result
 * from nine of the same ingredient, which gives an ingredient-to-result map. It then walks the
 * player's storage slots, removes whole groups of nine from each stack and adds one result per
 * group. Results that don't fit are dropped at the player's feet. The module setting and
 * permission are checked before any recipe scan or inventory change, and the totals per material
 * feed one summary message.
 */
package me.cydarix.jettunified.modules.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;

public class CondenseCommand extends BaseCommand {

    private final UtilitiesModule module;

    public CondenseCommand(JettUnified plugin, UtilitiesModule module) {
        super(plugin, "condense");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.condense";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        // The config switch is checked first, so a disabled feature replies and stops before any
        // work is done.
        if (!module.isCondenseEnabled()) {
            sendMessage(sender, module.getMessages().getString("condense-disabled", ""));
            return true;
        }

        // A non-op passes only if the module allows non-ops or the permission is explicitly set on
        // them, not merely defaulted.
        if (!module.isCondenseNonOpAllowed()
            && !sender.isOp()
            && !sender.isPermissionSet("jettunified.condense")) {
            sendMessage(sender, module.getMessages().getString("condense-denied", ""));
            return true;
        }

        // requiresPlayer returns true for this command, and this cast depends on that.
        Player player = (Player) sender;
        // Recipes are rescanned on every use, so the map always follows the server's current
        // recipe set.
        Map<Material, Material> compacting = findCompactingRecipes();
        if (compacting.isEmpty()) {
            sendMessage(sender, module.getMessages().getString("condense-nothing", ""));
            return true;
        }

        // The map keeps insertion order, so the summary lists materials in the order their first
        // slots were met.
        Map<Material, Integer> converted = new LinkedHashMap<>();
        // Only the storage contents are read, so armour and offhand slots are not condensed, and
        // the indexes match the slots passed to setItem.
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack stack = contents[slot];
            if (stack == null || stack.getType().isAir()) continue;
            Material result = compacting.get(stack.getType());
            // Stacks with a name, lore, enchantments, model data or plugin data are skipped, so
            // special items are not merged into plain results.
            if (result == null || isIdentifiable(stack)) continue;
            // For example, 23 iron ingots give groups = 2, used = 18 and leftover = 5, so the slot
            // keeps 5 and 2 results are added. A stack below nine gives zero groups and is
            // skipped.
            int groups = stack.getAmount() / 9;
            if (groups <= 0) continue;
            int used = groups * 9;
            int leftover = stack.getAmount() - used;
            if (leftover > 0) {
                stack.setAmount(leftover);
                player.getInventory().setItem(slot, stack);
            } else {
                player.getInventory().setItem(slot, null);
            }
            ItemStack compacted = new ItemStack(result, groups);
            // addItem returns whatever did not fit, and that is dropped at the player's location
            // instead of being lost.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(compacted);
            for (ItemStack drop : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
            // The local stack still holds the source type after its slot is cleared, and counts
            // are summed when several slots hold the same material.
            converted.merge(stack.getType(), groups, Integer::sum);
        }

        // Reached when recipes exist but no eligible stack held nine or more items.
        if (converted.isEmpty()) {
            sendMessage(sender, module.getMessages().getString("condense-nothing", ""));
            return true;
        }

        List<String> parts = new ArrayList<>();
        for (Map.Entry<Material, Integer> entry : converted.entrySet()) {
            // Each entry shows the result count and the result's name, for example 2x Iron Block
            // for 18 iron ingots.
            parts.add(entry.getValue() + "x " + prettyName(compacting.get(entry.getKey())));
        }
        sendMessage(sender,
            module.getMessages().getString("condense-success", ""),
            "items", String.join(", ", parts));
        // Any exception from the client resync is swallowed, so the command still returns true
        // after the success message.
        try { player.updateInventory(); } catch (Exception ignored) {}
        return true;
    }

    /**
     * A stack without meta counts as plain. A stack with null meta, or with any of the listed
     * customisations, counts as identifiable.
     */
    private boolean isIdentifiable(ItemStack stack) {
        if (stack.hasItemMeta()) {
            ItemMeta meta = stack.getItemMeta();
            if (meta == null) return true;
            if (meta.hasDisplayName() || meta.hasLore() || meta.hasEnchants() || meta.hasCustomModelData()
                || !meta.getPersistentDataContainer().isEmpty()) {
                return true;
            }
            // Check enchants
            if (!meta.getEnchants().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Only recipes whose result is exactly one non-air item are kept. The first recipe found for
     * an ingredient wins, because containsKey skips later ones.
     */
    private Map<Material, Material> findCompactingRecipes() {
        Map<Material, Material> compacting = new LinkedHashMap<>();
        Iterator<Recipe> recipes = Bukkit.recipeIterator();
        while (recipes.hasNext()) {
            Recipe recipe;
            // An exception while reading a recipe, its result or its ingredients skips only that
            // recipe, and the scan goes on.
            try {
                recipe = recipes.next();
            } catch (Exception ignored) {
                continue;
            }
            ItemStack result;
            try {
                result = recipe.getResult();
            } catch (Exception ignored) {
                continue;
            }
            if (result == null || result.getType().isAir() || result.getAmount() != 1) continue;

            if (recipe instanceof ShapedRecipe shaped) {
                Map<Character, ItemStack> ingredients = new LinkedHashMap<>();
                try {
                    ingredients.putAll(shaped.getIngredientMap());
                } catch (Exception ignored) {
                    continue;
                }
                // Check all ingredients are present, of the same type, and there are 9
                Material single = null;
                // Every character of the shape rows is counted, spaces included, so only a full
                // 3x3 grid gives 9; for example, rows "###", "###" and "###" give 9.
                int count = String.join("", shaped.getShape()).length();
                boolean uniform = true;
                // A shape key with no ingredient, or with air, marks the recipe as not uniform,
                // and so does any second material.
                for (ItemStack ingredient : ingredients.values()) {
                    if (ingredient == null || ingredient.getType().isAir()) { uniform = false; break; }
                    if (single == null) single = ingredient.getType();
                    else if (!single.equals(ingredient.getType())) { uniform = false; break; }
                }
                if (uniform && count == 9 && single != null && !compacting.containsKey(single)) {
                    compacting.put(single, result.getType());
                }
            } else if (recipe instanceof ShapelessRecipe shapeless) {
                List<ItemStack> ingredients;
                try {
                    ingredients = shapeless.getIngredientList();
                } catch (Exception ignored) {
                    continue;
                }
                Material single = null;
                boolean uniform = true;
                // A shapeless recipe must list exactly nine ingredients, all of one material.
                if (ingredients.size() != 9) continue;
                for (ItemStack ingredient : ingredients) {
                    if (ingredient == null || ingredient.getType().isAir()) { uniform = false; break; }
                    if (single == null) single = ingredient.getType();
                    else if (!single.equals(ingredient.getType())) { uniform = false; break; }
                }
                if (uniform && single != null && !compacting.containsKey(single)) {
                    compacting.put(single, result.getType());
                }
            }
        }
        return compacting;
    }

    /**
     * Builds a title-case name from the enum name, so IRON_BLOCK becomes "iron block" and then
     * "Iron Block".
     */
    private String prettyName(Material material) {
        String name = material.name().replace("_", " ").toLowerCase(Locale.ROOT);
        // Capitalize first letter of each word
        StringBuilder result = new StringBuilder();
        for (String word : name.split(" ")) {
            if (result.length() > 0) result.append(" ");
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }
        if (!module.isCondenseNonOpAllowed()
            && !sender.isOp()
            && !sender.isPermissionSet("jettunified.condense")) {
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }
}
