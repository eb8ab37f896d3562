/*
 * Shows how long a player has played, read from the PLAY_ONE_MINUTE statistic. With no argument
 * the target is the sender; with a name it needs the others permission. A named online player is
 * looked up first and is subject to the vanish check; otherwise the name resolves to an offline
 * player who must have joined before. The tick count is converted to milliseconds and formatted by
 * formatDuration as days, hours and minutes.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PlayTimeCommand extends BaseCommand {
    private final AdminToolsModule module;

    public PlayTimeCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "playtime");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.playtime";
    }

    @Override
    protected boolean requiresPlayer() {
        return false;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isPlaytimeEnabled()) {
            module.sendMessage(sender, "playtime-disabled");
            return true;
        }

        Player onlineTarget = null;
        org.bukkit.OfflinePlayer offlineTarget = null;
        String name;

        // With no argument the target is the sender; the console has no own playtime, so it gets
        // the usage message.
        if (args.length == 0) {
            if (!(sender instanceof Player self)) {
                module.sendMessage(sender, "playtime-usage");
                return true;
            }
            onlineTarget = self;
            name = self.getName();
        } else {
            // Any argument needs the others permission, even when it is the sender's own name.
            if (!sender.hasPermission("jettunified.playtime.others")) {
                sendMessage(sender, getPlugin().getMessageManager().getMessage("messages.no-permission"));
                return true;
            }
            Player online = Bukkit.getPlayer(args[0]);
            if (online != null) {
                // Untargetable vanished players resolve as not found
                me.cydarix.jettunified.modules.vanish.VanishManager vm =
                        me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
                // Returning here means a hidden online player is also not looked up as an offline
                // one.
                if (vm != null && !vm.isTargetable(sender, online)) {
                    module.sendMessage(sender, "playtime-not-found");
                    return true;
                }
                onlineTarget = online;
                name = online.getName();
            } else {
                // Offline lookup by name
                org.bukkit.OfflinePlayer offline = Bukkit.getOfflinePlayer(args[0]);
                // Names that never joined, including unknown ones, report not found.
                if (!offline.hasPlayedBefore()) {
                    module.sendMessage(sender, "playtime-not-found");
                    return true;
                }
                offlineTarget = offline;
                // An offline player's stored name can be null, in which case the typed name is
                // shown instead.
                name = offline.getName() != null ? offline.getName() : args[0];
            }
        }

        long ticks = 0L;
        // A failed statistic read shows as "0m" rather than an error, and negative values are
        // clamped to zero.
        try {
            if (onlineTarget != null) {
                ticks = Math.max(0L, onlineTarget.getStatistic(org.bukkit.Statistic.PLAY_ONE_MINUTE));
            } else if (offlineTarget != null) {
                ticks = Math.max(0L, offlineTarget.getStatistic(org.bukkit.Statistic.PLAY_ONE_MINUTE));
            }
        } catch (Exception ignored) {
            ticks = 0L;
        }

        long total = ticks * 50L; // 1 tick = 50 ms
        sendMessage(sender, module.getMessage("playtime-success"),
                "player", name,
                "time", formatDuration(total));
        return true;
    }

    /**
     * Truncates to whole minutes. For example, 90,061,000 ms is 1501 minutes: 1501/1440 gives 1
     * day, and the remaining 61 minutes give 1h 1m, so the result is "1d 1h 1m". Anything under a
     * minute gives "0m".
     */
    private String formatDuration(long millis) {
        if (millis < 0) millis = 0;
        long totalMinutes = millis / 60_000L;
        long days = totalMinutes / (24 * 60);
        long hours = (totalMinutes % (24 * 60)) / 60;
        long minutes = totalMinutes % 60;
        // Once days are shown, zero hours still appear, as in "2d 0h 5m".
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) return Collections.emptyList();
        // Only holders of the others permission get name suggestions, limited to players the
        // sender can see.
        if (args.length == 1 && sender.hasPermission("jettunified.playtime.others")) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm =
                    me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            return Bukkit.getOnlinePlayers().stream()
                    .filter(p -> vm == null || vm.canSee(
                            sender instanceof Player viewer ? viewer : null, p))
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
