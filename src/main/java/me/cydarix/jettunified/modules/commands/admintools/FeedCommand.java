/*
 * Restores a player's hunger. execute checks the module's feed toggle, then picks either the
 * sender or an exactly named online player as the target, sends the matching module messages and
 * sets food and saturation to 20. Tab completion lists online names that start with the typed
 * text, skipping players the vanish manager says the sender cannot see.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class FeedCommand extends BaseCommand {

    private final AdminToolsModule module;

    public FeedCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "feed");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.feed";
    }

    @Override
    protected boolean requiresPlayer() {
        // execute casts the sender to Player without a check when no name is given, so it depends
        // on this staying true.
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isFeedEnabled()) {
            module.sendMessage(sender, "feed-disabled");
            return true;
        }

        Player target;
        if (args.length == 0) {
            target = (Player) sender;
            module.sendMessage(sender, "feed-self");
        } else if (args.length == 1) {
            // getPlayerExact needs the whole name, ignoring case; a partial name such as "Ste" for
            // "Steve" gives null and the player-not-found reply.
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                module.sendMessage(sender, "player-not-found");
                return true;
            }
            module.sendMessage(sender, "feed-target", "player", target.getName());
            module.sendMessage(target, "feed-targeted", "player", sender.getName());
        } else {
            // Two or more arguments end the command with no message and no change.
            return true;
        }

        // 20 is the top of the food bar, and saturation is filled to the same 20 so the bar is not
        // drained straight away.
        target.setFoodLevel(20);
        target.setSaturation(20f);
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            List<String> players = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                // A console sender reaches canSee as null, and the visibility check is skipped
                // entirely when no vanish manager instance exists.
                if (vm != null && !vm.canSee(sender instanceof Player p ? p : null, player)) {
                    continue;
                }
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    players.add(player.getName());
                }
            }
            return players;
        }
        return Collections.emptyList();
    }
}
