package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.CooldownControlManager;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;

/**
 * Cooldown Control menu: lists the materials with their cooldowns; clicks raise or lower one
 * (removed at 0s), a click on an item in the player's own inventory adds its material.
 */
public class CooldownControlMenu extends MaterialListMenu {

    private static final int START_SECONDS = 5;

    public CooldownControlMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI) {
        super(plugin, module, mainMenuGUI, "cooldowncontrol", "Cooldown Control", Material.CLOCK);
    }

    private CooldownControlManager manager() {
        return module.getCooldownControlManager();
    }

    @Override
    protected MenuHolder newHolder() {
        return new CooldownControlHolder();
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
        return List.of("§e● §eCooldown: §a" + manager().getCooldown(material) + "s", "",
                "§7Left Click: §a+1s", "§7Right Click: §c-1s",
                "§7Shift + Left: §a+10s", "§7Shift + Right: §c-10s",
                "", "§8At 0s the cooldown is removed.");
    }

    @Override
    protected List<String> description() {
        return List.of("Extra usage cooldowns for specific", "item types, up to " + manager().getMaxCooldownSeconds() + "s.");
    }

    @Override
    protected String editEntry(Material material, ClickType click) {
        int delta = clickDelta(click);
        if (delta == 0) return null;
        int seconds = Math.min(manager().getMaxCooldownSeconds(), manager().getCooldown(material) + delta);
        if (seconds <= 0) {
            manager().removeCooldown(material);
            return "§c✖ §7Cooldown of " + prettyName(material) + " §cremoved§7.";
        }
        manager().setCooldown(material, seconds);
        return "§a✔ §7Cooldown of " + prettyName(material) + " set to §e" + seconds + "s§7.";
    }

    @Override
    protected String addEntry(Material material) {
        if (manager().getCooldown(material) > 0) {
            return "§e" + prettyName(material) + " already has a cooldown.";
        }
        int seconds = Math.min(START_SECONDS, manager().getMaxCooldownSeconds());
        manager().setCooldown(material, seconds);
        return "§a✔ §7Cooldown of " + prettyName(material) + " set to §e" + seconds + "s§7.";
    }

    public static final class CooldownControlHolder extends MenuHolder {
    }
}
