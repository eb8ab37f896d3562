/*
 * Sets the time of the calling player's current world from one argument. The argument is either
 * one of six named times of day or a raw tick count from 0 to 24000. The resolved tick value goes
 * to World.setTime and is echoed back through the success message. Tab completion suggests only
 * the named times that match what has been typed.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TimeCommand extends BaseCommand {
    /**
     * Fixed tick values for the named times, all inside the 0 to 24000 range that numeric input is
     * checked against.
     */
    private static final long TICK_DAY = 1000L;
    private static final long TICK_NOON = 6000L;
    private static final long TICK_NIGHT = 13000L;
    private static final long TICK_MIDNIGHT = 18000L;
    private static final long TICK_DAWN = 0L;
    private static final long TICK_DUSK = 12000L;

    private final AdminToolsModule module;

    public TimeCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "time");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.time";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isTimeEnabled()) {
            module.sendMessage(sender, "time-disabled");
            return true;
        }

        // Both no argument and extra arguments get the usage message, so "/time day now" is
        // rejected rather than partly applied.
        if (args.length != 1) {
            module.sendMessage(sender, "time-usage");
            return true;
        }

        Player player = (Player) sender;
        World world = player.getWorld();
        // Lowercasing with Locale.ROOT makes "NOON" or "Dusk" match the cases below regardless of
        // the server's default locale.
        String input = args[0].toLowerCase(Locale.ROOT);

        long ticks;
        switch (input) {
            case "day" -> ticks = TICK_DAY;
            case "noon" -> ticks = TICK_NOON;
            case "night" -> ticks = TICK_NIGHT;
            case "midnight" -> ticks = TICK_MIDNIGHT;
            case "dawn" -> ticks = TICK_DAWN;
            case "dusk" -> ticks = TICK_DUSK;
            default -> {
                try {
                    // Any input that is not a named time is read as a tick count. For example
                    // "6000" sets noon directly, while "evening" throws and is reported as
                    // invalid.
                    ticks = Long.parseLong(input);
                    // The bounds are inclusive, so "0" and "24000" are accepted and "-1" or
                    // "24001" are rejected.
                    if (ticks < 0L || ticks > 24000L) {
                        module.sendMessage(sender, "time-invalid");
                        return true;
                    }
                } catch (NumberFormatException e) {
                    module.sendMessage(sender, "time-invalid");
                    return true;
                }
            }
        }

        // Only the sender's own world changes; other worlds keep their time.
        world.setTime(ticks);
        // The reported value is the resolved tick count, so "/time noon" reports 6000 rather than
        // the word.
        module.sendMessage(sender, "time-success", "value", String.valueOf(ticks));
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }

        // Only the first argument gets suggestions, and numeric values are never suggested.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> options = List.of("day", "noon", "night", "midnight", "dawn", "dusk");
            List<String> matches = new ArrayList<>();
            for (String option : options) {
                // An empty prefix matches every option, so pressing tab on a blank argument lists
                // all six names.
                if (option.startsWith(prefix)) {
                    matches.add(option);
                }
            }
            return matches;
        }

        return Collections.emptyList();
    }
}
