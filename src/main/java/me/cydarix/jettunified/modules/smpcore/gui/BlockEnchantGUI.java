/*
 * Builds an admin page over every enchantment, backed by enchantlimiter.yml. entries() sorts the
 * enchantments by their uppercased key. icon() reads the file to show whether each one is blocked
 * and its effective max level. click() edits the same keys and saves the file through the module's
 * feature manager. The config is looked up again on every icon and click, so a disabled sub-module
 * (null config) is handled at each read instead of being cached. maxLevel is shared by icon and
 * click, so both see the same clamped value.
 */
package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Lists every enchantment; a click blocks or allows it ({@code <KEY>.blocked} in
 * enchantlimiter.yml), a right click raises and a shift-right click lowers its
 * {@code <KEY>.max-level}, kept within 1 and the enchantment's own highest level.
 */
public class BlockEnchantGUI extends PagedListMenu<Enchantment> {

    /**
     * The menu that back() reopens.
     */
    private final EnchantMenu enchantMenu;

    public BlockEnchantGUI(JettUnified plugin, SMPCoreModule module, EnchantMenu enchantMenu) {
        super(plugin, module, "§6Block Enchantments", "Return to Enchant Limits.");
        this.enchantMenu = enchantMenu;
    }

    @Override
    protected List<Enchantment> entries() {
        // Sorting by key gives a fixed alphabetical order, e.g. AQUA_AFFINITY before SHARPNESS,
        // whatever order the server registers them in.
        return Arrays.stream(Enchantment.values())
                .sorted(Comparator.comparing(BlockEnchantGUI::key))
                .toList();
    }

    @Override
    protected ItemStack icon(Player viewer, Enchantment enchantment) {
        YamlConfiguration config = config();
        String key = key(enchantment);
        // With no config (sub-module disabled), every enchantment is drawn as allowed instead of
        // failing.
        boolean blocked = config != null && config.getBoolean(key + ".blocked", false);
        return item(blocked ? Material.BARRIER : Material.ENCHANTED_BOOK, "§6§l" + pretty(key),
                "",
                blocked ? "§7Status: §cBLOCKED" : "§7Status: §aALLOWED",
                "§7Max level: §e" + maxLevel(config, enchantment) + " §8(vanilla " + enchantment.getMaxLevel() + ")",
                "",
                blocked ? "§7Click to §aallow§7." : "§7Click to §cblock§7.",
                "§7Right Click to raise the max level.",
                "§7Shift + Right Click to lower it.");
    }

    @Override
    protected boolean click(Player player, Enchantment enchantment, ClickType click) {
        YamlConfiguration config = config();
        // Without the config there is nowhere to store the change, so the click is refused and
        // nothing is saved.
        if (config == null) {
            player.sendMessage(Component.text("§c✖ §7The Enchant Limiter sub-module is disabled."));
            return false;
        }
        String key = key(enchantment);
        String name = pretty(key);
        if (click == ClickType.LEFT || click == ClickType.SHIFT_LEFT) {
            // Left and shift-left both flip the flag; a missing key reads as false, so the first
            // click blocks.
            boolean blocked = !config.getBoolean(key + ".blocked", false);
            config.set(key + ".blocked", blocked);
            player.sendMessage(Component.text(blocked
                    ? "§c✖ §7" + name + " is now §cblocked§7."
                    : "§a✔ §7" + name + " is now §aallowed§7."));
        } else if (click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT) {
            int current = maxLevel(config, enchantment);
            // Clamped step: vanilla max 5 and current 5 with RIGHT gives min(5, 6) = 5, and
            // current 1 with SHIFT_RIGHT gives max(1, 0) = 1.
            int level = Math.max(1, Math.min(enchantment.getMaxLevel(), current + (click == ClickType.RIGHT ? 1 : -1)));
            // An unchanged level means the step hit a bound, so the player is told the range and
            // the file is not saved.
            if (level == current) {
                player.sendMessage(Component.text("§c✖ §7" + name + "'s max level stays within 1-"
                        + enchantment.getMaxLevel() + "."));
                return false;
            }
            // Changes only the in-memory config; the save below writes it to disk.
            config.set(key + ".max-level", level);
            player.sendMessage(Component.text("§a✔ §7" + name + " max level set to §e" + level + "§7."));
        } else {
            // Any other click type (middle, drop, number key and so on) changes nothing and skips
            // the save.
            return false;
        }
        // Reached only after a real change, so each successful edit writes the file once.
        module.getFeatureManager().saveModuleConfig("enchantlimiter");
        return true;
    }

    @Override
    protected void back(Player player) {
        enchantMenu.open(player);
    }

    private YamlConfiguration config() {
        return module.getFeatureManager().getModuleConfig("enchantlimiter");
    }

    /** The max level in effect, as the enchant limiter reads it, within 1 and the vanilla max. */
    private static int maxLevel(YamlConfiguration config, Enchantment enchantment) {
        // Stored values are clamped on the way out: a saved 10 for a max-3 enchantment reads as 3,
        // and a saved 0 reads as 1.
        int level = config == null ? enchantment.getMaxLevel()
                : config.getInt(key(enchantment) + ".max-level", enchantment.getMaxLevel());
        return Math.max(1, Math.min(enchantment.getMaxLevel(), level));
    }

    /** The enchantment's section name in enchantlimiter.yml, e.g. SHARPNESS. */
    private static String key(Enchantment enchantment) {
        // Only the key part of the namespaced key is used; the namespace is dropped.
        return enchantment.getKey().getKey().toUpperCase(Locale.ROOT);
    }
}
