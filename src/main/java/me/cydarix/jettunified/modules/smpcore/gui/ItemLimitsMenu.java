package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.ItemLimitsManager;

import org.bukkit.Material;

/**
 * Item Limits menu: lists the materials with their limits; clicks raise or lower one (removed
 * below 1), a click on an item in the player's own inventory adds its material.
 */
public class ItemLimitsMenu extends MaterialAmountMenu {

    private static final int START_LIMIT = 1;

    public ItemLimitsMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI) {
        super(plugin, module, mainMenuGUI, "itemlimits", "Item Limits", Material.HOPPER,
                "Limit", "", START_LIMIT, "Below 1 the limit is removed.");
    }

    @Override
    protected ItemLimitsManager manager() {
        return module.getItemLimitsManager();
    }

    @Override
    protected List<String> description() {
        return List.of("Limit how many of an item type", "a player may carry in total.");
    }

    @Override
    protected int amount(Material material) {
        return manager().getLimit(material);
    }

    @Override
    protected void setAmount(Material material, int limit) {
        manager().setLimit(material, limit);
    }

    @Override
    protected void removeAmount(Material material) {
        manager().removeLimit(material);
    }

    @Override
    protected int maxAmount() {
        return manager().getMaxLimit();
    }
}
