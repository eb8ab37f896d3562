/*
 * Lists the certifications from CertifiedItemManager, sorted by id. Each one is drawn from a copy
 * of its stored item, with the display name, creator and date read from the manager's certified
 * config under certified-items.<id>. A click passes the manager a copy of the stored item to
 * remove; the confirmation is sent only when the manager reports success, and click returns true
 * either way.
 */
package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.CertifiedItemManager;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Lists the certified items (by certification id); a click takes one's certification away.
 */
public class CertifiedItemsGUI extends PagedListMenu<Map.Entry<String, ItemStack>> {

    private final EnchantMenu enchantMenu;

    public CertifiedItemsGUI(JettUnified plugin, SMPCoreModule module, EnchantMenu enchantMenu) {
        super(plugin, module, "§6Certified Items", "Return to Enchant Limits.");
        this.enchantMenu = enchantMenu;
    }

    @Override
    protected List<Map.Entry<String, ItemStack>> entries() {
        List<Map.Entry<String, ItemStack>> entries =
                new ArrayList<>(module.getCertifiedItemManager().getAllCertifiedItems().entrySet());
        // Ids are compared as strings, so "10" sorts before "9".
        entries.sort(Map.Entry.comparingByKey());
        return entries;
    }

    @Override
    protected ItemStack icon(Player viewer, Map.Entry<String, ItemStack> entry) {
        // Entries come from this config, so it is there while they are listed.
        YamlConfiguration config = module.getCertifiedItemManager().getCertifiedConfig();
        String path = "certified-items." + entry.getKey();
        // An empty or missing display name falls back to the prettified material name; a missing
        // creator or date is shown as "?".
        String name = config.getString(path + ".display-name", "");
        // The icon is built from a clone, so describe never receives the ItemStack held in the
        // entry.
        return describe(entry.getValue().clone(),
                "§6§l" + (name.isEmpty() ? pretty(entry.getValue().getType().name()) : name), List.of(
                        "",
                        "§7ID: §f" + entry.getKey(),
                        "§7Certified by §f" + config.getString(path + ".creator", "?")
                                + " §7on §f" + config.getString(path + ".certified-date", "?"),
                        "",
                        "§7Click to §cremove§7 its certification."));
    }

    @Override
    protected boolean click(Player player, Map.Entry<String, ItemStack> entry, ClickType click) {
        CertifiedItemManager manager = module.getCertifiedItemManager();
        // The manager gets a clone, not the entry's own stack.
        if (manager.removeCertification(entry.getValue().clone())) {
            player.sendMessage(Component.text("§a✔ §7Certification §f" + entry.getKey() + " §7removed."));
        }
        return true;
    }

    @Override
    protected void back(Player player) {
        enchantMenu.open(player);
    }
}
