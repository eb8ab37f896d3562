package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.CooldownControlManager;

import org.bukkit.Material;

/**
 * Cooldown Control menu: lists the materials with their cooldowns; clicks raise or lower one
 * (removed at 0s), a click on an item in the player's own inventory adds its material.
 */
public class CooldownControlMenu extends MaterialAmountMenu {

    private static final int START_SECONDS = 5;

    public CooldownControlMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI) {
        super(plugin, module, mainMenuGUI, "cooldowncontrol", "Cooldown Control", Material.CLOCK,
                "Cooldown", "s", START_SECONDS, "At 0s the cooldown is removed.");
    }

    @Override
    protected CooldownControlManager manager() {
        return module.getCooldownControlManager();
    }

    @Override
    protected List<String> description() {
        return List.of("Extra usage cooldowns for specific", "item types, up to " + manager().getMaxCooldownSeconds() + "s.");
    }

    @Override
    protected int amount(Material material) {
        return manager().getCooldown(material);
    }

    @Override
    protected void setAmount(Material material, int seconds) {
        manager().setCooldown(material, seconds);
    }

    @Override
    protected void removeAmount(Material material) {
        manager().removeCooldown(material);
    }

    @Override
    protected int maxAmount() {
        return manager().getMaxCooldownSeconds();
    }
}
