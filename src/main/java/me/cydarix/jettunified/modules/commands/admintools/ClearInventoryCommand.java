/*
 * Clears a player's inventory, reusing ExtinguishCommand's helpers to pick the target and to word
 * the messages to the sender and the target.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClearInventoryCommand extends BaseCommand {
    private final AdminToolsModule module;

    public ClearInventoryCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "clearinventory");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.clearinventory";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    /** /clearinventory [player]: empties the sender's inventory (armour too), or a targetable player's. */
    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isClearInventoryEnabled()) {
            module.sendMessage(sender, "clearinventory-disabled");
            return true;
        }
        // target has already told the sender "player-not-found" when it returns null, so nothing
        // more is sent here.
        Player target = ExtinguishCommand.target(module, sender, args);
        if (target != null) {
            target.getInventory().clear();
            // tell sends "clearinventory-self" when the sender cleared their own inventory, and
            // otherwise messages both sender and target.
            ExtinguishCommand.tell(module, sender, target, "clearinventory");
        }
        return true;
    }
}
