package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.List;
import java.util.Locale;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.ConfiguredMaterials;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;

/**
 * Base of the material-list menus that keep a whole number per material (a cooldown, a limit):
 * clicks raise or lower it, within the manager's highest value, and below 1 it is removed;
 * a material clicked in the player's own inventory is added with a starting value.
 */
public abstract class MaterialAmountMenu extends MaterialListMenu {

    private final String noun;
    private final String unit;
    private final int start;
    private final String removal;

    /**
     * @param noun what the number is, in the lore and the messages ("Cooldown")
     * @param unit written after the number ("s", or "" for none)
     * @param start the number a newly added material starts at (no more than the highest value)
     * @param removal the last line of an entry's lore: when the number is removed
     */
    protected MaterialAmountMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI,
                                 String subModule, String name, Material icon,
                                 String noun, String unit, int start, String removal) {
        super(plugin, module, mainMenuGUI, subModule, name, icon);
        this.noun = noun;
        this.unit = unit;
        this.start = start;
        this.removal = removal;
    }

    /** The sub-module's manager. */
    protected abstract ConfiguredMaterials manager();

    /** The material's number, 0 when it has none. */
    protected abstract int amount(Material material);

    /** Saves the material's number. */
    protected abstract void setAmount(Material material, int amount);

    /** Removes the material's number. */
    protected abstract void removeAmount(Material material);

    /** The highest number the manager allows. */
    protected abstract int maxAmount();

    @Override
    protected boolean isEnabled() {
        return manager().isEnabled();
    }

    @Override
    protected List<Material> entries() {
        return manager().getConfiguredSorted();
    }

    @Override
    protected List<String> entryLore(Material material) {
        return List.of("§e● §e" + noun + ": §a" + amount(material) + unit, "",
                "§7Left Click: §a+1" + unit, "§7Right Click: §c-1" + unit,
                "§7Shift + Left: §a+10" + unit, "§7Shift + Right: §c-10" + unit,
                "", "§8" + removal);
    }

    @Override
    protected String editEntry(Material material, ClickType click) {
        // Left up, right down, shift ten at a time.
        int step = click.isShiftClick() ? 10 : 1;
        int delta = click.isRightClick() ? -step : click.isLeftClick() ? step : 0;
        if (delta == 0) return null;
        int amount = Math.min(maxAmount(), amount(material) + delta);
        if (amount < 1) {
            removeAmount(material);
            return "§c✖ §7" + noun + " of " + prettyName(material) + " §cremoved§7.";
        }
        return set(material, amount);
    }

    @Override
    protected String addEntry(Material material) {
        if (amount(material) > 0) {
            return "§e" + prettyName(material) + " already has a " + noun.toLowerCase(Locale.ROOT) + ".";
        }
        return set(material, Math.min(start, maxAmount()));
    }

    private String set(Material material, int amount) {
        setAmount(material, amount);
        return "§a✔ §7" + noun + " of " + prettyName(material) + " set to §e" + amount + unit + "§7.";
    }
}
