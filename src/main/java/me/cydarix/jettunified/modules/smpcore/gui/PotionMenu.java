/*
 * Lists each key of PotionListener's key map as a potion icon and, per click, flips the boolean
 * stored under that key in the potionlimiter config. The icon and its status lore come from
 * isBlocked, which reads the loaded file; click writes through the feature manager and then has
 * the module reload its potion settings. Unlike the material menus, the check that the
 * sub-module's file is loaded happens inside click, not through locked().
 */
package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.listeners.PotionListener;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/**
 * Potion Limiter menu: one potion per key the potion listener knows; a click blocks or
 * allows it under {@code disabled-potions} in potionlimiter.yml.
 */
public class PotionMenu extends PagedListMenu<String> {

    /**
     * The trailing dot makes SECTION + key a path nested under disabled-potions.
     */
    private static final String SECTION = "disabled-potions.";

    private final MainMenuGUI mainMenuGUI;

    public PotionMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI) {
        super(plugin, module, "§6Potion Limiter", "Return to main menu.");
        this.mainMenuGUI = mainMenuGUI;
    }

    @Override
    protected List<String> entries() {
        // The key set is copied into a list so the holder can index entries by page and slot;
        // order follows the map's own iteration order.
        return new ArrayList<>(PotionListener.getPotionKeys().keySet());
    }

    @Override
    protected ItemStack icon(Player viewer, String key) {
        ItemStack item = new ItemStack(Material.POTION);
        if (item.getItemMeta() instanceof PotionMeta meta) {
            try {
                // valueOf needs the key to match a PotionType constant name exactly, case
                // included.
                meta.setBasePotionType(PotionType.valueOf(key));
                item.setItemMeta(meta);
            } catch (IllegalArgumentException ignored) {
                // A key this server has no potion type for keeps a plain bottle.
            }
        }
        boolean blocked = isBlocked(key);
        return describe(item, "§6§l" + PotionListener.getPotionKeys().get(key), List.of(
                "",
                blocked ? "§7Status: §cBLOCKED" : "§7Status: §aALLOWED",
                "",
                "§7Drinkable, splash, lingering and",
                "§7tipped arrow forms alike.",
                "",
                blocked ? "§7Click to §aallow§7." : "§7Click to §cblock§7."));
    }

    @Override
    protected boolean click(Player player, String key, ClickType click) {
        // Refuses without writing when potionlimiter.yml is not loaded; false keeps the page as it
        // is.
        if (module.getFeatureManager().getModuleConfig("potionlimiter") == null) {
            player.sendMessage(Component.text("§c✖ §7The Potion Limiter sub-module is disabled."));
            return false;
        }
        // The new state is the inverse of the stored one; a missing key reads as allowed, so the
        // first click blocks.
        boolean blocked = !isBlocked(key);
        module.getFeatureManager().setFeature(SECTION + key, blocked);
        // Runs after the write so the module picks up the value just set.
        module.reloadPotionSettings();
        String name = PotionListener.getPotionKeys().get(key);
        player.sendMessage(Component.text(blocked
                ? "§c✖ §7" + name + " is now §cblocked§7."
                : "§a✔ §7" + name + " is now §aallowed§7."));
        return true;
    }

    @Override
    protected void back(Player player) {
        mainMenuGUI.open(player);
    }

    private boolean isBlocked(String key) {
        YamlConfiguration config = module.getFeatureManager().getModuleConfig("potionlimiter");
        // With no loaded file every potion reads as allowed.
        return config != null && config.getBoolean(SECTION + key, false);
    }
}
