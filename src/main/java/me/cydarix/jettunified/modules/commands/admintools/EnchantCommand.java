/*
 * Validates the held item, the enchantment name and the level in turn, stopping at the first
 * failure with its own message, then writes the enchantment into the item's meta and puts the item
 * back in the main hand.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Locale;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** /enchant &lt;enchantment&gt; [level]: enchants the item in hand, up to the enchantment's highest level. */
public class EnchantCommand extends BaseCommand {
    private final AdminToolsModule module;

    public EnchantCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "enchant");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.enchant";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isEnchantEnabled()) {
            module.sendMessage(sender, "enchant-disabled");
            return true;
        }
        if (args.length < 1 || args.length > 2) {
            module.sendMessage(sender, "enchant-usage");
            return true;
        }

        Player player = (Player) sender;
        ItemStack held = player.getInventory().getItemInMainHand();
        // An empty hand comes back as an AIR stack, which isAir catches; the null test covers the
        // remaining case.
        if (held == null || held.getType().isAir()) {
            module.sendMessage(sender, "enchant-no-item");
            return true;
        }
        String name = args[0].toLowerCase(Locale.ROOT);
        // Only plain lower-case names reach the lookup, which resolves them in the minecraft
        // namespace, e.g. "Sharpness" becomes minecraft:sharpness; a namespaced
        // "minecraft:sharpness" fails the pattern and is reported as unknown with the text as
        // typed.
        Enchantment enchantment = name.matches("[a-z0-9_]+") ? Enchantment.getByKey(NamespacedKey.minecraft(name)) : null;
        if (enchantment == null) {
            module.sendMessage(sender, "enchant-unknown", "enchantment", args[0]);
            return true;
        }
        int level = 1;
        if (args.length == 2) {
            try {
                level = Integer.parseInt(args[1]);
            } catch (NumberFormatException exception) {
                // A non-number becomes 0, so it falls into the same range check and message as an
                // out-of-range level.
                level = 0;
            }
            if (level < 1 || level > enchantment.getMaxLevel()) {
                module.sendMessage(sender, "enchant-invalid-level", "max", String.valueOf(enchantment.getMaxLevel()));
                return true;
            }
        }

        ItemMeta meta = held.getItemMeta();
        // false keeps the normal level limit, which the range check above already guarantees.
        meta.addEnchant(enchantment, level, false);
        held.setItemMeta(meta);
        // The edited stack is set back into the hand so that the slot holds the new meta.
        player.getInventory().setItemInMainHand(held);
        sendMessage(sender, module.getMessage("enchant-success"), "enchantment", name, "level", String.valueOf(level));
        return true;
    }
}
