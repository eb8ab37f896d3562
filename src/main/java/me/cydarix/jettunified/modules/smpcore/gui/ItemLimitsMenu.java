package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.ItemLimitsManager;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;

/**
 * Item Limits menu: lists the materials with their limits; clicks raise or lower one (removed
 * below 1), a click on an item in the player's own inventory adds its material.
 */
public class ItemLimitsMenu extends MaterialListMenu {

    private static final int START_LIMIT = 1;

    public ItemLimitsMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI) {
        super(plugin, module, mainMenuGUI, "itemlimits", "Item Limits", Material.HOPPER);
    }

    private ItemLimitsManager manager() {
        return module.getItemLimitsManager();
    }

    @Override
    protected MenuHolder newHolder() {
        return new ItemLimitsHolder();
    }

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
        return List.of("§e● §eLimit: §a" + manager().getLimit(material), "",
                "§7Left Click: §a+1", "§7Right Click: §c-1",
                "§7Shift + Left: §a+10", "§7Shift + Right: §c-10",
                "", "§8Below 1 the limit is removed.");
    }

    @Override
    protected List<String> description() {
        return List.of("Limit how many of an item type", "a player may carry in total.");
    }

    @Override
    protected String editEntry(Material material, ClickType click) {
        int delta = clickDelta(click);
        if (delta == 0) return null;
        int limit = Math.min(manager().getMaxLimit(), manager().getLimit(material) + delta);
        if (limit < 1) {
            manager().removeLimit(material);
            return "§c✖ §7Limit of " + prettyName(material) + " §cremoved§7.";
        }
        manager().setLimit(material, limit);
        return "§a✔ §7Limit of " + prettyName(material) + " set to §e" + limit + "§7.";
    }

    @Override
    protected String addEntry(Material material) {
        if (manager().getLimit(material) > 0) {
            return "§e" + prettyName(material) + " already has a limit.";
        }
        manager().setLimit(material, START_LIMIT);
        return "§a✔ §7Limit of " + prettyName(material) + " set to §e" + START_LIMIT + "§7.";
    }

    public static final class ItemLimitsHolder extends MenuHolder {
    }
}
