/*
 * Pulls a named player to another player. When a player runs it, the named player goes to that
 * player. Console and other non-player senders must give a second name as the destination. Both
 * lookups treat players the vanish manager reports as not targetable by the sender as missing, if
 * that manager exists. The sender and the moved player each get a message naming the other side.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TphereCommand extends BaseCommand {
    private final AdminToolsModule module;

    public TphereCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "tphere");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.tphere";
    }

    @Override
    protected boolean requiresPlayer() {
        // Non-player senders are allowed, which is why the sender is never cast directly below.
        return false;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isTphereEnabled()) {
            module.sendMessage(sender, "tphere-disabled");
            return true;
        }

        if (args.length < 1) {
            module.sendMessage(sender, "tphere-usage");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        // A hidden player gets the same not-found message as an offline one, so the reply does not
        // reveal that they are online. The vanish check is skipped when no manager instance
        // exists.
        if (target == null || (me.cydarix.jettunified.modules.vanish.VanishManager.getInstance() != null
                && !me.cydarix.jettunified.modules.vanish.VanishManager.getInstance().isTargetable(sender, target))) {
            module.sendMessage(sender, "player-not-found");
            return true;
        }

        Player source = null;
        // A player sender is always the destination, and any second argument is ignored for them.
        if (sender instanceof Player player) {
            source = player;
        }

        if (source == null) {
            // Without a player sender there is no location to pull to, so a console call with only
            // one name gets the usage message.
            if (args.length < 2) {
                module.sendMessage(sender, "tphere-usage");
                return true;
            }

            Player destination = Bukkit.getPlayer(args[1]);
            if (destination == null || (me.cydarix.jettunified.modules.vanish.VanishManager.getInstance() != null
                    && !me.cydarix.jettunified.modules.vanish.VanishManager.getInstance().isTargetable(sender, destination))) {
                module.sendMessage(sender, "player-not-found");
                return true;
            }
            source = destination;
        }

        // The destination's location is read at this moment, so the target lands where that player
        // currently stands.
        target.teleport(source.getLocation());
        module.sendMessage(sender, "tphere-success", "player", target.getName());
        module.sendMessage(target, "tphere-target", "player", source.getName());
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }

        // The manager is fetched once and may be null, and then every online player is suggested.
        me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .filter(p -> vm == null || vm.canSee(sender instanceof Player viewer ? viewer : null, p))
                    .map(Player::getName)
                    .toList();
        }

        // The second argument gets the same visibility-filtered name list as the first. It is
        // neither filtered by the typed prefix nor limited to console senders.
        if (args.length == 2) {
            return Bukkit.getOnlinePlayers().stream()
                    .filter(p -> vm == null || vm.canSee(sender instanceof Player viewer ? viewer : null, p))
                    .map(Player::getName)
                    .toList();
        }

        return Collections.emptyList();
    }
}
