/*
 * Manages certified items in the player's main hand through three subcommands. addhelditem
 * certifies the held stack, removehelditem strips its certification, and list opens the certified
 * items GUI held by the module's EnchantMenu. getPermission reports the manage node for the
 * command as a whole, and each subcommand also checks its own node, with list checking the manage
 * node again. Certification state is kept in CertifiedItemManager; this class checks the hand and
 * the permissions and turns the manager's boolean results into messages. Console senders are
 * refused in every path.
 */
package me.cydarix.jettunified.modules.smpcore.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.gui.EnchantMenu;
import me.cydarix.jettunified.modules.smpcore.managers.CertifiedItemManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CertifiedCommand extends BaseCommand {

    private final SMPCoreModule module;

    public CertifiedCommand(JettUnified plugin, SMPCoreModule module) {
        super(plugin, "certified");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.enchantlimiter.certified.manage";
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        // With no arguments a player gets the help listing and console gets the refusal.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                sendMessage(sender, "<gold><bold>Certified Items</bold></gold>");
                sendMessage(sender, "<aqua>/certified addhelditem</aqua> <gray>Certify held item</gray>");
                sendMessage(sender, "<aqua>/certified removehelditem</aqua> <gray>Remove certification</gray>");
                sendMessage(sender, "<aqua>/certified list</aqua> <gray>Open Certified Items GUI</gray>");
            } else {
                sendMessage(sender, "<red>Console cannot use this command.</red>");
            }
            return true;
        }

        // Every subcommand needs a player, since each one reads the sender's main hand or opens a
        // GUI for them.
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "<red>Console cannot use this command.</red>");
            return true;
        }

        // One lookup serves both the add and the remove branch.
        CertifiedItemManager cim = module.getCertifiedItemManager();

        // Matching is case-insensitive through toLowerCase, and the arrow cases never fall through
        // to one another.
        switch (args[0].toLowerCase()) {
            case "addhelditem" -> {
                // The add and remove branches each require their own node on top of the command's
                // manage node.
                if (!player.hasPermission("jettunified.enchantlimiter.certified.add")) {
                    sendMessage(sender, getPlugin().getMessageManager().getMessage("messages.no-permission"));
                    return true;
                }
                ItemStack held = player.getInventory().getItemInMainHand();
                if (held == null || held.getType().isAir()) {
                    sendMessage(sender, "<red>You must hold an item to certify.</red>");
                    return true;
                }
                // Already-certified items are turned away before certifyItem runs, so a false
                // result from certifyItem means some other failure. The player is handed to
                // certifyItem with the item.
                if (cim.isItemCertified(held)) {
                    sendMessage(sender, "<red>This item is already certified.</red>");
                    return true;
                }
                if (cim.certifyItem(held, player)) {
                    sendMessage(sender, "<green>Certified item added successfully.</green>");
                } else {
                    sendMessage(sender, "<red>Failed to certify item.</red>");
                }
            }
            case "removehelditem" -> {
                if (!player.hasPermission("jettunified.enchantlimiter.certified.remove")) {
                    sendMessage(sender, getPlugin().getMessageManager().getMessage("messages.no-permission"));
                    return true;
                }
                ItemStack held = player.getInventory().getItemInMainHand();
                if (held == null || held.getType().isAir()) {
                    sendMessage(sender, "<red>You must hold an item to remove certification.</red>");
                    return true;
                }
                // A false result is reported as the item not being certified.
                if (cim.removeCertification(held)) {
                    sendMessage(sender, "<green>Certification removed.</green>");
                } else {
                    sendMessage(sender, "<red>This item is not certified.</red>");
                }
            }
            case "list" -> {
                // Same node as getPermission, checked here again.
                if (!player.hasPermission("jettunified.enchantlimiter.certified.manage")) {
                    sendMessage(sender, getPlugin().getMessageManager().getMessage("messages.no-permission"));
                    return true;
                }
                EnchantMenu enchantMenu = module.getEnchantMenu();
                // Without an EnchantMenu nothing opens and no message is sent. With one, the GUI
                // opens at index 0.
                if (enchantMenu != null) {
                    enchantMenu.getCertifiedItemsGUI().open(player, 0);
                }
            }
            default -> sendMessage(sender, "<red>Unknown subcommand. Use /certified for help.</red>");
        }
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // All three subcommands are offered whatever the sender's per-subcommand permissions
            // and whatever has been typed so far.
            return new ArrayList<>(Arrays.asList("addhelditem", "removehelditem", "list"));
        }
        return Collections.emptyList();
    }
}
