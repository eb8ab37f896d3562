/*
 * Toggles whether the sending player ignores another player, named in the one argument, by storing
 * the pair in the module's social store. The command first checks that the feature is on, that
 * exactly one name was given, that the name belongs to a player who is online or has played
 * before, and that it is not the sender. Each check that fails sends its own message key and ends
 * the command.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class IgnoreCommand extends BaseCommand {
    private final AdminToolsModule module;

    public IgnoreCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "ignore");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.ignore";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isIgnoreEnabled()) {
            module.sendMessage(sender, "ignore-disabled");
            return true;
        }
        if (args.length != 1) {
            module.sendMessage(sender, "ignore-usage");
            return true;
        }
        Player player = (Player) sender;
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // Bukkit's getOfflinePlayer returns an object even for a name never seen, so this check is
        // what rejects unknown names.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            module.sendMessage(sender, "ignore-player-not-found", "player", args[0]);
            return true;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            module.sendMessage(sender, "ignore-self");
            return true;
        }
        // The store's result picks the message: true reports the target as added, false as
        // removed.
        boolean ignoring = module.getSocialStore().toggleIgnore(player.getUniqueId(), target.getUniqueId());
        module.sendMessage(sender, ignoring ? "ignore-added" : "ignore-removed", "player", target.getName());
        return true;
    }
}
