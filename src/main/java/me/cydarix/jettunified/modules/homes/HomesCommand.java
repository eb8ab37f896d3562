/*
 * Lists the calling player's home names in chat. With no homes it sends the homes-empty message;
 * otherwise it sends the header, then one line per home built from the homes-list-item template.
 * Names appear in the storage set's iteration order, unsorted, and no tab completions are offered.
 */
package me.cydarix.jettunified.modules.homes;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HomesCommand extends BaseCommand {
    private final HomeModule module;

    public HomesCommand(JettUnified plugin, HomeModule module) {
        super(plugin, "homes");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.homes";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        // The cast relies on requiresPlayer() returning true for this command.
        Player player = (Player) sender;

        Set<String> homes = module.getPlayerHomes(player.getUniqueId());

        if (homes.isEmpty()) {
            module.sendMessage(player, "messages.homes-empty");
            return true;
        }

        // Display homes
        module.sendMessage(player, "messages.homes-header");

        for (String homeName : homes) {
            // The template is re-read for every home, with "  - <home>" used when the key is
            // missing.
            String homeFormat = module.getModuleMessages().getString("messages.homes-list-item", "  - <home>");
            // Only <home> is substituted, and the name is tag-escaped so any markup in it is shown
            // as text.
            String formatted = homeFormat.replace("<home>", MiniMessage.miniMessage().escapeTags(homeName));
            Component component = MiniMessage.miniMessage().deserialize(formatted);
            player.sendMessage(component);
        }

        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
