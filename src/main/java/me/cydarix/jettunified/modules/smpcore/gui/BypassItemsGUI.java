/*
 * Shows the enchant limiter's bypass list as the raw maps stored in enchantlimiter.yml, turning
 * each map back into an ItemStack only to draw its icon. Removal works by value: click reads the
 * list again, removes a map equal to the clicked one, and saves only if one was found. The add
 * control builds AddBypassItemGUI on first use and reuses it after that.
 */
package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Lists the {@code bypass-items} of enchantlimiter.yml (item types that ignore the
 * enchant limits); a click removes one, the add item opens {@link AddBypassItemGUI}.
 */
public class BypassItemsGUI extends PagedListMenu<Map<?, ?>> {

    /**
     * Slot of the only control; control() opens the add menu without checking which slot was
     * clicked.
     */
    private static final int ADD_SLOT = 51;

    private final EnchantMenu enchantMenu;
    /**
     * Null until the add control is first clicked.
     */
    private AddBypassItemGUI addBypassItemGUI;

    public BypassItemsGUI(JettUnified plugin, SMPCoreModule module, EnchantMenu enchantMenu) {
        super(plugin, module, "§6Bypass Items", "Return to Enchant Limits.");
        this.enchantMenu = enchantMenu;
    }

    @Override
    protected List<Map<?, ?>> entries() {
        YamlConfiguration config = config();
        // A disabled sub-module shows an empty list.
        return config == null ? List.of() : config.getMapList("bypass-items");
    }

    @Override
    protected ItemStack icon(Player viewer, Map<?, ?> entry) {
        ItemStack item = toItem(entry);
        // A map that ItemStack.deserialize rejects still gets a barrier icon showing its raw
        // contents, so it can still be clicked and removed.
        if (item == null) {
            return item(Material.BARRIER, "§6§lUnreadable Entry", "", "§7" + entry, "", "§7Click to §cremove§7.");
        }
        // The icon shows a single item; the stored map keeps its own amount.
        item.setAmount(1);
        return describe(item, "§6§l" + pretty(item.getType().name()), List.of(
                "",
                "§7Every item of this type bypasses",
                "§7enchantment blocks and level limits.",
                "",
                "§7Click to §cremove§7."));
    }

    @Override
    protected boolean click(Player player, Map<?, ?> entry, ClickType click) {
        YamlConfiguration config = config();
        if (config == null) {
            player.sendMessage(Component.text("§c✖ §7The Enchant Limiter sub-module is disabled."));
            return false;
        }
        List<Map<?, ?>> list = config.getMapList("bypass-items");
        // List.remove compares with Map.equals, so the clicked map matches a freshly read entry
        // with equal contents.
        if (list.remove(entry)) {
            // The list is written back and saved only when something was removed.
            config.set("bypass-items", list);
            module.getFeatureManager().saveModuleConfig("enchantlimiter");
            player.sendMessage(Component.text("§a✔ §7Item removed from the bypass list."));
        }
        return true;
    }

    @Override
    protected Map<Integer, ItemStack> controls() {
        return Map.of(ADD_SLOT, item(Material.EMERALD, "§a§lAdd Bypass Item",
                "", "§7Pick an item type that may carry", "§7any enchantment at any level.", "",
                "§7Click to add."));
    }

    @Override
    protected boolean control(Player player, int slot) {
        if (addBypassItemGUI == null) {
            addBypassItemGUI = new AddBypassItemGUI(plugin, module, this);
        }
        // The add menu is opened on the next server tick, after this inventory is closed, instead
        // of inside the current click handling.
        player.closeInventory();
        plugin.getServer().getScheduler().runTask(plugin, () -> addBypassItemGUI.open(player));
        return false;
    }

    @Override
    protected void back(Player player) {
        enchantMenu.open(player);
    }

    private YamlConfiguration config() {
        return module.getFeatureManager().getModuleConfig("enchantlimiter");
    }

    /** The item an entry was saved from, or null when it cannot be read back. */
    private static ItemStack toItem(Map<?, ?> entry) {
        Map<String, Object> map = new HashMap<>();
        // ItemStack.deserialize takes String keys, but YAML maps may have keys of other types, so
        // each key is converted with String.valueOf.
        entry.forEach((key, value) -> map.put(String.valueOf(key), value));
        try {
            return ItemStack.deserialize(map);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
