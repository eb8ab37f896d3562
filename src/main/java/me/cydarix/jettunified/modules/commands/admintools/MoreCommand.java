/*
 * Fills the stack in the player's main hand up to the maximum its item type allows, as a
 * player-only command the module can switch off.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class MoreCommand extends BaseCommand {
    private final AdminToolsModule module;

    public MoreCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "more");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.more";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isMoreEnabled()) {
            module.sendMessage(sender, "more-disabled");
            return true;
        }
        Player player = (Player) sender;
        ItemStack held = player.getInventory().getItemInMainHand();
        // An empty hand yields an air stack, so the air check covers it as well as a null stack.
        if (held == null || held.getType().isAir()) {
            module.sendMessage(sender, "more-empty");
            return true;
        }
        // The amount becomes the item type's own cap, for example 64 for stone, 16 for ender
        // pearls or 1 for a sword; the stack is then written back to the main hand.
        held.setAmount(held.getMaxStackSize());
        player.getInventory().setItemInMainHand(held);
        module.sendMessage(sender, "more-success", "amount", String.valueOf(held.getAmount()));
        return true;
    }
}
