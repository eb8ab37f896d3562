/*
 * Builds a settings page of string ids: reload, reset-all, and each CATEGORIES section that exists
 * in its sub-module file. The armed map keeps, per player, the one reset waiting for confirmation.
 * icon reads it to show the confirm hint; click arms an entry on a first plain click and runs it
 * on a second click of the same entry, or on any shift-click. Opening the menu clears the player's
 * pending reset. After a reload or a reset, refresh makes the managers read their settings again.
 */
package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.FeatureManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Module settings and management: reloads the sub-modules' files, and resets their
 * on/off settings, all at once or one section at a time. A reset takes a second click
 * (or a shift-click) to confirm.
 */
public class ConfigMenu extends PagedListMenu<String> {

    /**
     * The special entry ids; click and icon compare entries against them before looking in
     * CATEGORIES.
     */
    private static final String RELOAD = "reload";
    private static final String RESET_ALL = "reset-all";

    /** The sections resetCategory can reset: section, sub-module file, name, icon. */
    private static final String[][] CATEGORIES = {
            {"world-rules", "worldrules", "World Rules", "COMMAND_BLOCK"},
            {"disabled-potions", "potionlimiter", "Potion Limiter", "BREWING_STAND"},
            {"admin-bypass", "enchantlimiter", "Enchant Admin Bypass", "ENCHANTED_BOOK"}
    };

    private final MainMenuGUI mainMenuGUI;
    /**
     * At most one pending reset per player; arming another entry replaces it, and reload or
     * reopening clears it.
     */
    private final Map<UUID, String> armed = new HashMap<>();

    public ConfigMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI) {
        super(plugin, module, "§6Configuration", "Return to main menu.");
        this.mainMenuGUI = mainMenuGUI;
    }

    @Override
    public void open(Player player) {
        armed.remove(player.getUniqueId());
        super.open(player);
    }

    @Override
    protected List<String> entries() {
        List<String> entries = new ArrayList<>(List.of(RELOAD, RESET_ALL));
        for (String[] category : CATEGORIES) {
            YamlConfiguration config = module.getFeatureManager().getModuleConfig(category[1]);
            // Only sections present in their file are offered, so category() finds a row for every
            // listed entry. For example, a potionlimiter.yml with no disabled-potions section
            // gives no Potion Limiter entry.
            if (config != null && config.isConfigurationSection(category[0])) {
                entries.add(category[0]);
            }
        }
        return entries;
    }

    @Override
    protected ItemStack icon(Player viewer, String entry) {
        if (entry.equals(RELOAD)) {
            return item(Material.COMPARATOR, "§6§lReload Settings",
                    "", "§7Reads every sub-module's file again,",
                    "§7taking in changes made by hand.", "", "§7Click to reload.");
        }
        String hint = entry.equals(armed.get(viewer.getUniqueId()))
                ? "§cClick again to confirm."
                : "§7Click twice (or shift-click) to reset.";
        if (entry.equals(RESET_ALL)) {
            return item(Material.TNT, "§6§lReset All Sub-Modules",
                    "", "§7Turns off every on/off setting", "§7of every sub-module.", "", hint);
        }
        String[] category = category(entry);
        // The fourth column is a Material constant name.
        return item(Material.valueOf(category[3]), "§6§lReset " + category[2],
                "", "§7Turns off every setting under", "§7" + entry + " in " + category[1] + ".yml.", "", hint);
    }

    @Override
    protected boolean click(Player player, String entry, ClickType click) {
        FeatureManager features = module.getFeatureManager();
        UUID id = player.getUniqueId();
        if (entry.equals(RELOAD)) {
            // A reload also clears any pending reset.
            armed.remove(id);
            features.reloadFeatures();
            refresh();
            player.sendMessage(Component.text("§a✔ §7SMPCore settings reloaded from the files."));
            return true;
        }
        // A plain click on reset-all arms it, and a second plain click on it runs the reset. A
        // plain click on world-rules while reset-all is armed only re-arms, now to world-rules.
        if (!click.isShiftClick() && !entry.equals(armed.get(id))) {
            armed.put(id, entry);
            return true;
        }
        // Disarmed before the reset, so the next plain click has to arm again.
        armed.remove(id);
        if (entry.equals(RESET_ALL)) {
            features.resetAllModules();
            player.sendMessage(Component.text("§a✔ §7Every sub-module's settings were turned off."));
        } else {
            features.resetCategory(entry);
            player.sendMessage(Component.text("§a✔ §7" + category(entry)[2] + " settings were turned off."));
        }
        // The settings just changed on disk, so the cached copies are reloaded.
        refresh();
        return true;
    }

    @Override
    protected void back(Player player) {
        mainMenuGUI.open(player);
    }

    /** Lets what caches the sub-modules' settings read them again. */
    private void refresh() {
        module.reloadPotionSettings();
        module.getCertifiedItemManager().reload();
        module.getBlockItemManager().reload();
        module.getCooldownControlManager().reload();
        module.getItemLimitsManager().reload();
    }

    /**
     * Throws for a section not in CATEGORIES; the listed entries are only ever these sections or
     * the two special ids, which are handled first.
     */
    private static String[] category(String section) {
        for (String[] category : CATEGORIES) {
            if (category[0].equals(section)) return category;
        }
        throw new IllegalArgumentException(section);
    }
}
