/*
 * Reports a player's world and block coordinates to the sender. With no argument the target is the
 * sender, who must then be a player. With a name the sender needs the extra getpos.others
 * permission, and targets the vanish manager marks as not targetable get the same reply as unknown
 * names. Tab completion offers visible online names, but only to senders who hold that extra
 * permission.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GetPosCommand extends BaseCommand {

    private final AdminToolsModule module;

    public GetPosCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "getpos");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.getpos";
    }

    @Override
    protected boolean requiresPlayer() {
        // Console may run this command, so execute checks the sender type itself before using the
        // sender as the target.
        return false;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isGetposEnabled()) {
            module.sendMessage(sender, "getpos-disabled");
            return true;
        }

        Player target;
        if (args.length == 0) {
            if (!(sender instanceof Player self)) {
                module.sendMessage(sender, "getpos-usage");
                return true;
            }
            target = self;
        } else {
            // The others permission is checked before any lookup, so a sender without it learns
            // nothing about whether the name is online.
            if (!sender.hasPermission("jettunified.getpos.others")) {
                sendMessage(sender, getPlugin().getMessageManager().getMessage("messages.no-permission"));
                return true;
            }

            // Bukkit.getPlayer also accepts a unique partial name, unlike the exact lookup used by
            // feed and heal.
            target = Bukkit.getPlayer(args[0]);
            if (target == null || !target.isOnline()) {
                module.sendMessage(sender, "getpos-player-not-found");
                return true;
            }
            me.cydarix.jettunified.modules.vanish.VanishManager vm =
                    me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            // A hidden target gets the same not-found reply as an unknown name, so this command
            // cannot reveal vanished players.
            if (vm != null && !vm.isTargetable(sender, target)) {
                module.sendMessage(sender, "getpos-player-not-found");
                return true;
            }
        }

        Location location = target.getLocation();
        // Placeholders are passed as name/value pairs. Block coordinates are floored, so x = -0.5
        // reports as -1 and x = 12.9 reports as 12.
        sendMessage(sender, module.getMessage("getpos-success"),
                "player", target.getName(),
                "world", location.getWorld().getName(),
                "x", String.valueOf(location.getBlockX()),
                "y", String.valueOf(location.getBlockY()),
                "z", String.valueOf(location.getBlockZ()));
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }
        // Names are suggested only to senders who are allowed to use the name argument.
        if (args.length == 1 && sender.hasPermission("jettunified.getpos.others")) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm =
                    me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            return Bukkit.getOnlinePlayers().stream()
                    .filter(p -> vm == null || vm.canSee(sender instanceof Player viewer ? viewer : null, p))
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
