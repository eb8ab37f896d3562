/*
 * Sets the weather of the sender's world to clear, rain or thunder, and offers those words as
 * completions for the first argument. The WEATHERS list drives both the check on the argument and
 * the completion.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WeatherCommand extends BaseCommand {
    private static final List<String> WEATHERS = List.of("clear", "rain", "thunder");

    private final AdminToolsModule module;

    public WeatherCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "weather");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.weather";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    /** /weather clear|rain|thunder in the player's world. */
    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isWeatherEnabled()) {
            module.sendMessage(sender, "weather-disabled");
            return true;
        }
        // Any argument count other than one becomes "", which is not in WEATHERS, so the usage
        // message is sent. The argument is lower-cased, so "RAIN" works.
        String weather = args.length == 1 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (!WEATHERS.contains(weather)) {
            module.sendMessage(sender, "weather-usage");
            return true;
        }
        World world = ((Player) sender).getWorld();
        // "clear" turns both the storm and the thunder off, "rain" sets the storm on and the
        // thunder off, and "thunder" turns both on, since thunder needs a storm.
        world.setStorm(!weather.equals("clear"));
        world.setThundering(weather.equals("thunder"));
        sendMessage(sender, module.getMessage("weather-success"), "weather", weather, "world", world.getName());
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the permission get no suggestions, and only the first argument is
        // completed.
        if (!sender.hasPermission(getPermission()) || args.length != 1) {
            return Collections.emptyList();
        }
        // For example, "T" matches only "thunder", and an empty argument matches all three.
        return WEATHERS.stream().filter(weather -> weather.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
    }
}
