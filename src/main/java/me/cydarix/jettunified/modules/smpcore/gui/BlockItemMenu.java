package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.BlockItemManager;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;

/**
 * Block Item menu: lists the blocked materials; a click on one unblocks it, a click on an item
 * in the player's own inventory blocks its material.
 */
public class BlockItemMenu extends MaterialListMenu {

    public BlockItemMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI) {
        super(plugin, module, mainMenuGUI, "blockitem", "Block Item", Material.BARRIER);
    }

    private BlockItemManager manager() {
        return module.getBlockItemManager();
    }

    @Override
    protected Holder newHolder() {
        return new BlockItemHolder();
    }

    @Override
    protected boolean isEnabled() {
        return manager().isEnabled();
    }

    @Override
    protected List<Material> entries() {
        return manager().getBlockedSorted();
    }

    @Override
    protected List<String> entryLore(Material material) {
        return List.of("§7Status: §cBlocked", "", "§7Click to §aunblock§7.");
    }

    @Override
    protected List<String> description() {
        return List.of("Globally block specific item types.", "Certified items stay allowed.");
    }

    @Override
    protected String editEntry(Material material, ClickType click) {
        return manager().removeBlocked(material)
                ? "§a✔ §7" + prettyName(material) + " is §ano longer blocked§7."
                : null;
    }

    @Override
    protected String addEntry(Material material) {
        return manager().addBlocked(material)
                ? "§c✖ §7" + prettyName(material) + " is now §cblocked§7."
                : "§e" + prettyName(material) + " is already blocked.";
    }

    /** The holder of the Block Item menu; BlockItemListener lets clicks inside it through. */
    public static final class BlockItemHolder extends Holder {
    }
}
