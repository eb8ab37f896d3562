/*
 * Binds one or more commands to the item in the player's main hand, or clears that binding when
 * run with no arguments. The social store tags the item with a binding ID and keeps the validated
 * command list under that ID, joined by semicolons. Binding also switches on the player's
 * power-tool flag. An ID already on the item is reused, so rebinding replaces its commands under
 * the same ID.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PowerToolCommand extends BaseCommand {
    private final AdminToolsModule module;

    public PowerToolCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "powertool");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.powertool";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isPowerToolEnabled()) {
            module.sendMessage(sender, "powertool-disabled");
            return true;
        }
        Player player = (Player) sender;
        ItemStack held = player.getInventory().getItemInMainHand();
        // An empty hand or any air type counts as no item.
        if (held == null || held.getType().isAir()) {
            module.sendMessage(sender, "powertool-no-item");
            return true;
        }

        // Bare command with no arguments clears the held item's existing binding.
        if (args.length == 0) {
            // Clearing happens only when the item's ID resolves to a stored binding; an unbound
            // item, or an ID with no binding, gets the usage message instead.
            String existingId = module.getSocialStore().readPowerToolId(held);
            String existing = existingId != null
                    ? module.getSocialStore().getPowerToolBinding(existingId) : null;
            if (existing != null) {
                module.getSocialStore().clearPowerToolId(held);
                // The untagged stack is put back into the main hand before the stored binding
                // under that ID is set to null.
                player.getInventory().setItemInMainHand(held);
                module.getSocialStore().setPowerToolBinding(existingId, null);
                module.sendMessage(sender, "powertool-removed");
            } else {
                module.sendMessage(sender, "powertool-usage");
            }
            return true;
        }

        // Only a single item can be bound; a stack of two or more is refused.
        if (held.getAmount() != 1) {
            module.sendMessage(sender, "powertool-single");
            return true;
        }

        String raw = String.join(" ", args);
        // Strict mode rejects any segment that contains a '>' clause instead of trimming it.
        List<String> commands = PowerToolPolicy.parseBinding(raw, true);
        if (commands == null) {
            module.sendMessage(sender, "powertool-invalid");
            return true;
        }

        String existingId = module.getSocialStore().readPowerToolId(held);
        String bindingId = existingId != null ? existingId : java.util.UUID.randomUUID().toString();
        // If the ID cannot be written onto the item, nothing is stored and the binding is reported
        // as invalid.
        if (!module.getSocialStore().writePowerToolId(held, bindingId)) {
            module.sendMessage(sender, "powertool-invalid");
            return true;
        }
        player.getInventory().setItemInMainHand(held);

        // The validated commands are rejoined with ";". For example, the arguments "/say hi;
        // spawn" parse to ["say hi", "spawn"] and are stored as "say hi;spawn".
        StringBuilder stored = new StringBuilder();
        for (String validated : commands) {
            if (stored.length() > 0) {
                stored.append(";");
            }
            stored.append(validated);
        }
        String bound = stored.toString();
        module.getSocialStore().setPowerToolBinding(bindingId, bound);
        // A new binding switches the player's power-tool flag on, even if it was turned off
        // earlier.
        module.getSocialStore().setPowerToolEnabled(player.getUniqueId(), true);
        Material display = held.getType();
        sendMessage(sender, module.getMessage("powertool-success"),
                "command", bound,
                "item", display.name().toLowerCase(Locale.ROOT).replace("_", " "));
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) return Collections.emptyList();
        return Collections.emptyList();
    }
}
