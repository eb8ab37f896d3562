/*
 * Turns a player's power-tool flag on or off in the social store. "on" or "off" sets it directly,
 * no argument flips the current value, and anything else shows the usage message. The command
 * shares its permission and feature switch with the powertool command, which also turns this flag
 * on whenever a binding is made.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PowerToolToggleCommand extends BaseCommand {
    private final AdminToolsModule module;

    public PowerToolToggleCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "powertooltoggle");
        this.module = module;
    }

    @Override
    public String getPermission() {
        // This uses the same permission as the binding command, so anyone who can bind can also
        // toggle.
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

        boolean enabled;
        if (args.length >= 1) {
            // Only the first argument is read, case-insensitively; any extra arguments are
            // ignored.
            String value = args[0].toLowerCase();
            if (value.equals("on")) {
                enabled = true;
            } else if (value.equals("off")) {
                enabled = false;
            } else {
                module.sendMessage(sender, "powertooltoggle-usage");
                return true;
            }
        } else {
            // No-argument form toggles
            enabled = !module.getSocialStore().isPowerToolEnabled(player.getUniqueId());
        }

        // The value is written even when it is unchanged, and the message always reflects the
        // resulting state.
        module.getSocialStore().setPowerToolEnabled(player.getUniqueId(), enabled);
        module.sendMessage(sender, enabled ? "powertooltoggle-on" : "powertooltoggle-off");
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) return Collections.emptyList();
        if (args.length == 1) {
            // Offers "on" and/or "off" when they match the typed prefix; an empty prefix offers
            // both.
            String prefix = args[0].toLowerCase();
            List<String> matches = new ArrayList<>();
            for (String option : new String[] { "on", "off" }) {
                if (option.startsWith(prefix)) {
                    matches.add(option);
                }
            }
            return matches;
        }
        return Collections.emptyList();
    }
}
