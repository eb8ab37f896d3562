/*
 * Lets a player add or remove the material of their main-hand item on the list kept by the
 * module's BlockItemManager. With no arguments it blocks the material, "remove" as the first
 * argument unblocks it, and any other argument only prints usage. The manager's boolean results
 * separate a real change from a no-op, and each outcome gets its own message. Material names are
 * shown title-cased.
 */
package me.cydarix.jettunified.modules.smpcore.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.BlockItemManager;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BlockHandItemCommand extends BaseCommand {

    /**
     * The manager is fetched from this module on every execution rather than stored here.
     */
    private final SMPCoreModule module;

    public BlockHandItemCommand(JettUnified plugin, SMPCoreModule module) {
        super(plugin, "blockhanditem");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.smpcore.blockitem";
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "<red>Console cannot use this command.</red>");
            return true;
        }

        BlockItemManager manager = module.getBlockItemManager();
        // A null or disabled manager stops both blocking and unblocking.
        if (manager == null || !manager.isEnabled()) {
            sendMessage(sender, "<red>Block Item is not enabled.</red>");
            return true;
        }

        // "remove" matches in any case, and any further arguments are ignored, so "/blockhanditem
        // Remove x" still unblocks.
        if (args.length >= 1 && args[0].equalsIgnoreCase("remove")) {
            ItemStack held = player.getInventory().getItemInMainHand();
            // Air counts as an empty hand, so nothing is changed when the player holds nothing.
            if (held == null || held.getType().isAir()) {
                sendMessage(sender, "<red>You must hold an item to unblock its type.</red>");
                return true;
            }

            Material material = held.getType();
            // A false result means the material was not on the list, which is reported as not
            // blocked.
            if (manager.removeBlocked(material)) {
                sendMessage(sender, "<green>✔ <white>" + toPrettyName(material) + " is now allowed.</white></green>");
            } else {
                sendMessage(sender, "<yellow>" + toPrettyName(material) + " is not blocked.</yellow>");
            }
            return true;
        }

        // Reached only when the first argument is something other than remove.
        if (args.length > 0) {
            sendMessage(sender, "<yellow>Usage: /blockhanditem [remove]</yellow>");
            return true;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            sendMessage(sender, "<red>You must hold an item to block its type.</red>");
            return true;
        }

        Material material = held.getType();
        // A false result means the material was already present, so a repeat is reported as
        // already blocked.
        if (manager.addBlocked(material)) {
            sendMessage(sender, "<red>✖ <white>" + toPrettyName(material) + " is now blocked.</white></red>");
        } else {
            sendMessage(sender, "<yellow>" + toPrettyName(material) + " is already blocked.</yellow>");
        }

        return true;
    }

    /**
     * Splits the enum name on underscores and capitalises each word, e.g. DIAMOND_SWORD becomes
     * "DIAMOND SWORD" and then "Diamond Sword".
     */
    private String toPrettyName(Material material) {
        String name = material.name().replace("_", " ");
        StringBuilder sb = new StringBuilder();
        for (String word : name.split(" ")) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>(Collections.singletonList("remove"));
            // "remove" is suggested for an empty argument or any prefix of it such as "re". Other
            // text such as "x" gets an empty list.
            if (!args[0].isEmpty() && !"remove".startsWith(args[0].toLowerCase())) {
                return Collections.emptyList();
            }
            return completions;
        }
        return Collections.emptyList();
    }
}
