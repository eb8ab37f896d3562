/*
 * Sets the percentage of players who must sleep to skip the night, as a game rule on the calling
 * player's current world. Input must be exactly one whole number from 1 to 100. Invalid or missing
 * input gets its own module message and is not applied.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SleepPercentageCommand extends BaseCommand {

    private final AdminToolsModule module;

    public SleepPercentageCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "sleeppercentage");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.sleeppercentage";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isSleepPercentageEnabled()) {
            module.sendMessage(sender, "sleeppercentage-disabled");
            return true;
        }
        // Zero arguments and two or more arguments both get the usage message.
        if (args.length != 1) {
            module.sendMessage(sender, "sleeppercentage-usage");
            return true;
        }
        int percentage;
        try {
            // Non-numeric input such as "half" and numeric input out of range share the "invalid"
            // message.
            percentage = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            module.sendMessage(sender, "sleeppercentage-invalid");
            return true;
        }
        // The bounds are inclusive: "1" and "100" are accepted, while "0" and "101" are rejected.
        if (percentage < 1 || percentage > 100) {
            module.sendMessage(sender, "sleeppercentage-invalid");
            return true;
        }

        Player player = (Player) sender;
        World world = player.getWorld();
        // Only the sender's world receives the new value.
        world.setGameRule(GameRule.PLAYERS_SLEEPING_PERCENTAGE, percentage);

        // The parsed number is echoed through the "value" placeholder, so "050" is reported as
        // "50".
        module.sendMessage(sender, "sleeppercentage-success", "value", String.valueOf(percentage));
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
