package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Base of the SMPCore menus that list one manager's materials: the entries on the 28 inner
 * slots with page arrows, a toggle of the sub-module's {@code enabled} key, a back arrow to the
 * main menu, and an item clicked in the player's own inventory to add its material.
 */
public abstract class MaterialListMenu extends PagedListMenu<Material> {

    private static final int TOGGLE_SLOT = 4;

    private final MainMenuGUI mainMenuGUI;
    private final String subModule;
    private final String name;
    private final Material icon;

    /**
     * @param subModule the sub-module's file name (SmpCoreModules/&lt;subModule&gt;.yml)
     * @param name the menu's name, also the toggle's
     * @param icon the toggle's item
     */
    protected MaterialListMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI,
                               String subModule, String name, Material icon) {
        super(plugin, module, "§6" + name, "Return to main menu.");
        this.mainMenuGUI = mainMenuGUI;
        this.subModule = subModule;
        this.name = name;
        this.icon = icon;
    }

    /** Whether the manager counts the sub-module as on. */
    protected abstract boolean isEnabled();

    /** The lore of an entry, below its name. */
    protected abstract List<String> entryLore(Material material);

    /** What the sub-module does, shown on the toggle. */
    protected abstract List<String> description();

    /** Edits an entry for a click on it; the message to send, or null when nothing changed. */
    protected abstract String editEntry(Material material, ClickType click);

    /** Adds a material clicked in the player's own inventory; the message to send. */
    protected abstract String addEntry(Material material);

    @Override
    protected ItemStack icon(Player viewer, Material material) {
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.addAll(entryLore(material));
        return describe(new ItemStack(material), gold(prettyName(material)), lore);
    }

    @Override
    protected boolean click(Player player, Material material, ClickType click) {
        return send(player, editEntry(material, click));
    }

    @Override
    protected boolean clickOwnItem(Player player, ItemStack item) {
        return send(player, addEntry(item.getType()));
    }

    @Override
    protected Map<Integer, ItemStack> controls() {
        boolean enabled = isEnabled();
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(enabled ? "§a● §aEnabled" : "§4● §cDisabled");
        lore.add("");
        for (String line : description()) {
            lore.add("§7" + line);
        }
        lore.add("");
        lore.add("§7Click an item in your inventory to add it.");
        lore.add(enabled ? "§7Click to §cdisable§7." : "§7Click to §aenable§7.");
        return Map.of(TOGGLE_SLOT, describe(new ItemStack(icon), gold(name), lore));
    }

    /** Switches the sub-module's enabled key in its own file; the managers read it on each check. */
    @Override
    protected boolean control(Player player, int slot) {
        YamlConfiguration config = module.getFeatureManager().getModuleConfig(subModule);
        boolean enabled = !config.getBoolean("enabled", false);
        module.getFeatureManager().setFlatFeature(subModule, subModule + ".enabled", enabled);
        return send(player, enabled ? "§a✔ §7" + name + " §aenabled§7." : "§c✖ §7" + name + " §cdisabled§7.");
    }

    /** The sub-module is off in the module manager: its file is not loaded, so nothing would be saved. */
    @Override
    protected String locked() {
        return module.getFeatureManager().getModuleConfig(subModule) == null
                ? "§c✖ §7" + name + " is turned off in the module manager."
                : null;
    }

    @Override
    protected void back(Player player) {
        mainMenuGUI.open(player);
    }

    /** Sends the message, if any; true when there was one, so that the menu reopens to show the change. */
    private static boolean send(Player player, String message) {
        if (message == null) return false;
        player.sendMessage(Component.text(message));
        return true;
    }

    private static Component gold(String text) {
        String input = "<gold><bold>" + text + "</bold></gold>";
        try {
            return MiniMessage.miniMessage().deserialize(input);
        } catch (Exception ignored) {
            return Component.text(input);
        }
    }

    /** DIAMOND_SWORD as "Diamond Sword". */
    protected static String prettyName(Material material) {
        return pretty(material.name());
    }
}
