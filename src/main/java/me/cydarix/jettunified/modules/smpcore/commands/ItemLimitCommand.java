/*
 * Sets a per-material amount limit from the player's held item and trims the held stack to that
 * limit at once. The argument is parsed and checked against 1 to getMaxLimit() before the hand is
 * inspected. The limit is saved through ItemLimitsManager before any trimming, so a failed save
 * leaves the hand untouched.
 */
package me.cydarix.jettunified.modules.smpcore.commands;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.ItemLimitsManager;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ItemLimitCommand extends BaseCommand {

    private final SMPCoreModule module;

    public ItemLimitCommand(JettUnified plugin, SMPCoreModule module) {
        super(plugin, "itemlimit");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.smpcore.itemlimit";
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "<red>Console cannot use this command.</red>");
            return true;
        }

        // The manager is fetched from the module on each run, and a null or disabled one stops the
        // command.
        ItemLimitsManager manager = module.getItemLimitsManager();
        if (manager == null || !manager.isEnabled()) {
            sendMessage(sender, "<red>Item Limits is not enabled.</red>");
            return true;
        }

        // Exactly one argument is required, so both zero and two arguments print usage.
        if (args.length != 1) {
            sendMessage(sender, "<yellow>Usage: /itemlimit <amount> (while holding the item)</yellow>");
            return true;
        }

        int amount;
        try {
            // parseInt rejects decimals, blank text and values outside int range, and all of them
            // get the same message.
            amount = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            sendMessage(sender, "<red>Amount must be a positive whole number.</red>");
            return true;
        }

        // Both bounds are inclusive: with a maximum of 64, "64" passes while "0" and "65" fail.
        if (amount < 1 || amount > manager.getMaxLimit()) {
            sendMessage(sender, "<red>Amount must be between 1 and " + manager.getMaxLimit() + ".</red>");
            return true;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            sendMessage(sender, "<red>You must hold an item to limit its type.</red>");
            return true;
        }

        // The limit applies to the whole material, not to this particular stack.
        Material material = held.getType();
        if (!manager.setLimit(material, amount)) {
            sendMessage(sender, "<red>Could not save the limit.</red>");
            return true;
        }

        // Only the main-hand stack is trimmed, e.g. holding 40 with a limit of 16 leaves 16 and
        // discards the other 24. The stack is written back so the inventory holds the new amount.
        if (held.getAmount() > amount) {
            held.setAmount(amount);
            player.getInventory().setItemInMainHand(held);
        }

        // This message is sent whether or not anything was actually trimmed.
        sendMessage(sender, "<green>✔ <white>" + toPrettyName(material) + " limited to <aqua>" + amount + "</aqua>. Excess removed.</white></green>");
        return true;
    }

    /**
     * Same title-casing as the block command, e.g. OAK_LOG becomes "Oak Log".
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
        // No suggestions are given, since the amount is free numeric input.
        return Collections.emptyList();
    }
}
