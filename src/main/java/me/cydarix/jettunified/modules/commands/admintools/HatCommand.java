/*
 * Moves one item from the sender's main hand onto their head. Any existing helmet is handed back
 * first. It goes into the inventory if a slot is free and is dropped at the player's location
 * otherwise. Then one copy of the held item becomes the helmet and the held stack shrinks by one.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HatCommand extends BaseCommand {

    private final AdminToolsModule module;

    public HatCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "hat");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.hat";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isHatEnabled()) {
            module.sendMessage(sender, "hat-disabled");
            return true;
        }

        Player player = (Player) sender;
        PlayerInventory inventory = player.getInventory();
        ItemStack heldItem = inventory.getItemInMainHand();
        // An empty hand shows as AIR, which leaves nothing to wear.
        if (heldItem == null || heldItem.getType() == Material.AIR) {
            module.sendMessage(sender, "hat-empty");
            return true;
        }

        ItemStack currentHelmet = inventory.getHelmet();
        // The old helmet is moved out before setHelmet overwrites it.
        if (currentHelmet != null && currentHelmet.getType() != Material.AIR) {
            // firstEmpty returns -1 when every slot is taken, and only then is the old helmet
            // dropped on the ground.
            if (inventory.firstEmpty() >= 0) {
                inventory.addItem(currentHelmet.clone());
            } else {
                player.getWorld().dropItemNaturally(player.getLocation(), currentHelmet.clone());
            }
        }

        // The helmet is a single copy of the held stack: a stack of 5 puts 1 on the head and
        // leaves 4 in the hand.
        ItemStack newHat = heldItem.clone();
        newHat.setAmount(1);
        inventory.setHelmet(newHat);

        if (heldItem.getAmount() > 1) {
            heldItem.setAmount(heldItem.getAmount() - 1);
            inventory.setItemInMainHand(heldItem);
        } else {
            // The last item leaves the hand empty rather than holding a zero-count stack.
            inventory.setItemInMainHand(null);
        }

        module.sendMessage(sender, "hat-success");
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }
}
