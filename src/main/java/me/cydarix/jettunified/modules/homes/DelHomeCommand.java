/*
 * Removes one of the calling player's saved homes through HomeModule, and suggests that player's
 * home names while they type. execute checks the argument count, then homeExists, and only then
 * calls deleteHome. An unknown name, or one containing a dot, therefore gets the not-found message
 * and storage is left untouched.
 */
package me.cydarix.jettunified.modules.homes;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DelHomeCommand extends BaseCommand {
    private final HomeModule module;

    public DelHomeCommand(JettUnified plugin, HomeModule module) {
        super(plugin, "delhome");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.delhome";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        // The cast relies on requiresPlayer() returning true for this command.
        Player player = (Player) sender;

        if (args.length == 0) {
            module.sendMessage(player, "messages.delhome-usage");
            return true;
        }

        // Only the first argument is used; any words after the home name are ignored.
        String homeName = args[0];

        if (!module.homeExists(player.getUniqueId(), homeName)) {
            module.sendMessage(player, "messages.home-not-found", "name", homeName);
            return true;
        }

        module.deleteHome(player.getUniqueId(), homeName);
        module.sendMessage(player, "messages.delhome-success", "name", homeName);
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }

        if (args.length != 1) {
            return Collections.emptyList();
        }

        // The prefix match ignores case and the result is sorted in natural string order. With
        // homes "beach" and "Base" and input "b", both are offered as Base, beach, because
        // uppercase letters sort first.
        String partial = args[0].toLowerCase();
        return module.getPlayerHomes(player.getUniqueId()).stream()
                .filter(home -> home.toLowerCase().startsWith(partial))
                .sorted()
                .toList();
    }
}
