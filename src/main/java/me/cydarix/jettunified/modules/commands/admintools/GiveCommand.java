/*
 * Gives a named player a number of items, checking in turn whether the sender may target that
 * player, the item name and the amount, and only then filling the inventory. Console senders may
 * use it, since requiresPlayer is not overridden.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Locale;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** /give &lt;player&gt; &lt;item&gt; [amount]: what does not fit drops at the player's feet. */
public class GiveCommand extends BaseCommand {
    /** A full inventory of stacks of 64. */
    private static final int MAX_AMOUNT = 36 * 64;

    private final AdminToolsModule module;

    public GiveCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "give");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.give";
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isGiveEnabled()) {
            module.sendMessage(sender, "give-disabled");
            return true;
        }
        if (args.length < 2 || args.length > 3) {
            module.sendMessage(sender, "give-usage");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
        // A vanished player the sender may not target is reported exactly like an offline one; the
        // check is skipped when no VanishManager instance exists.
        if (target == null || (vm != null && !vm.isTargetable(sender, target))) {
            module.sendMessage(sender, "give-player-not-found", "player", args[0]);
            return true;
        }
        // matchMaterial accepts names such as "diamond_sword" in any case; air is rejected so that
        // nothing empty is given.
        Material material = Material.matchMaterial(args[1]);
        if (material == null || material.isAir()) {
            module.sendMessage(sender, "give-unknown-item", "item", args[1]);
            return true;
        }
        int amount = 1;
        if (args.length == 3) {
            try {
                amount = Integer.parseInt(args[2]);
            } catch (NumberFormatException exception) {
                // A non-number becomes 0 and so fails the range check, which allows 1 to 2304,
                // that is 36 stacks of 64.
                amount = 0;
            }
            if (amount < 1 || amount > MAX_AMOUNT) {
                module.sendMessage(sender, "give-invalid-amount", "max", String.valueOf(MAX_AMOUNT));
                return true;
            }
        }

        // addItem spreads the stack over the inventory and returns what did not fit, and each
        // leftover is dropped at the target's feet; e.g. 100 of a 64-stack item with one empty
        // slot and no partial stacks puts 64 in and drops 36.
        for (ItemStack left : target.getInventory().addItem(new ItemStack(material, amount)).values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), left);
        }
        // The item is named by its enum constant in lower case, e.g. DIAMOND_SWORD appears as
        // diamond_sword.
        sendMessage(sender, module.getMessage("give-success"),
                "amount", String.valueOf(amount),
                "item", material.name().toLowerCase(Locale.ROOT),
                "player", target.getName());
        return true;
    }
}
