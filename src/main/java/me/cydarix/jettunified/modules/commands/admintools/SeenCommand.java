/*
 * Reports whether a named player is online now or, if not, how long ago they were last seen.
 * Online lookups go through the vanish manager so that hidden players look like never-joined ones
 * to viewers who cannot see them. Offline lookups use the server's stored player data, and
 * formatAgo turns the stored millisecond timestamp into a short relative string.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SeenCommand extends BaseCommand {
    private final AdminToolsModule module;

    public SeenCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "seen");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.seen";
    }

    @Override
    protected boolean requiresPlayer() {
        return false;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isSeenEnabled()) {
            module.sendMessage(sender, "seen-disabled");
            return true;
        }

        if (args.length < 1) {
            module.sendMessage(sender, "seen-usage");
            return true;
        }

        Player online = Bukkit.getPlayer(args[0]);
        if (online != null && online.isOnline()) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            // Console senders fail the Player pattern match, so they always see vanished players
            // as online. A hidden player is reported with the typed name, not their real one.
            if (vm != null && sender instanceof Player viewer && !vm.canSee(viewer, online)) {
                module.sendMessage(sender, "seen-never", "player", args[0]);
                return true;
            }
            module.sendMessage(sender, "seen-online", "player", online.getName());
            return true;
        }

        // A name the server has never recorded fails hasPlayedBefore and is treated as never seen.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(args[0]);
        if (!offline.hasPlayedBefore()) {
            module.sendMessage(sender, "seen-never", "player", args[0]);
            return true;
        }

        // The typed argument stands in whenever the stored profile has no name.
        String name = offline.getName() != null ? offline.getName() : args[0];
        long lastSeen = offline.getLastSeen();
        // A non-positive last-seen value falls back to the last login time.
        if (lastSeen <= 0L) lastSeen = offline.getLastLogin();
        sendMessage(sender, module.getMessage("seen-offline"), "player", name, "time", formatAgo(lastSeen));
        return true;
    }

    private String formatAgo(long timestamp) {
        // Future timestamps clamp to zero, giving "0s". For 90,061,000 ms: diff 90061 s, days 1,
        // hours 3661/3600 = 1, minutes 61/60 = 1, so the result is "1d 1h".
        long diff = Math.max(0L, System.currentTimeMillis() - timestamp) / 1000L;
        long days = diff / 86400L;
        long hours = (diff % 86400L) / 3600L;
        long minutes = (diff % 3600L) / 60L;
        // Only the two largest nonzero units are shown, and seconds appear only when under a
        // minute.
        if (days > 0L) return days + "d " + hours + "h";
        if (hours > 0L) return hours + "h " + minutes + "m";
        if (minutes > 0L) return minutes + "m";
        return diff + "s";
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) return Collections.emptyList();
        if (args.length == 1) {
            // A console sender is passed to canSee as a null viewer. Names are prefix-matched
            // case-insensitively against the first argument.
            me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            return Bukkit.getOnlinePlayers().stream()
                    .filter(p -> vm == null || vm.canSee(sender instanceof Player viewer ? viewer : null, p))
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
