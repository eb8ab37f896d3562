/*
 * Sets or resets the client-side time of day for the sender or for another online player. The time
 * comes first, then an optional target name. Naming a target requires the others permission and
 * passes the vanish check. parseTime accepts six named presets or a raw tick count from 0 to
 * 24000, and "reset" is handled before it. Tab completion offers the presets and, for holders of
 * the others permission, visible player names.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PTimeCommand extends BaseCommand {
    private final AdminToolsModule module;

    public PTimeCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "ptime");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.ptime";
    }

    @Override
    protected boolean requiresPlayer() {
        return false;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isPtimeEnabled()) {
            module.sendMessage(sender, "ptime-disabled");
            return true;
        }
        // Exactly one or two arguments are accepted: a time, optionally followed by a player name.
        if (args.length < 1 || args.length > 2) {
            module.sendMessage(sender, "ptime-usage");
            return true;
        }

        // When an explicit target is supplied, the others permission is checked
        // before any target resolution.
        Player target;
        String timeArg;
        if (args.length == 2) {
            if (!sender.hasPermission("jettunified.ptime.others")) {
                // This uses the plugin-wide no-permission message rather than a message from the
                // module.
                sendMessage(sender, getPlugin().getMessageManager().getMessage("messages.no-permission"));
                return true;
            }
            target = Bukkit.getPlayer(args[1]);
            if (target == null || !target.isOnline()) {
                module.sendMessage(sender, "ptime-player-not-found");
                return true;
            }
            me.cydarix.jettunified.modules.vanish.VanishManager vm =
                    me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            // An untargetable vanished player is reported exactly like an absent one.
            if (vm != null && !vm.isTargetable(sender, target)) {
                module.sendMessage(sender, "ptime-player-not-found");
                return true;
            }
            timeArg = args[0];
        } else {
            // The console has no own time to change, so the one-argument form gets the usage
            // message.
            if (!(sender instanceof Player self)) {
                module.sendMessage(sender, "ptime-usage");
                return true;
            }
            target = self;
            timeArg = args[0];
        }

        // "reset" matches in any letter case and is handled before parseTime. It clears the
        // per-player time so the client follows the world time again.
        if (timeArg.equalsIgnoreCase("reset")) {
            target.resetPlayerTime();
            sendMessage(sender, module.getMessage("ptime-reset"), "player", target.getName());
            return true;
        }

        Long ticks = parseTime(timeArg);
        if (ticks == null) {
            module.sendMessage(sender, "ptime-invalid");
            return true;
        }
        // Passing false makes the tick value absolute, so the player's time is fixed at that value
        // rather than offset from world time.
        target.setPlayerTime(ticks, false);
        // The message repeats the lowercased argument rather than the tick value, so "Noon" shows
        // as "noon" and "6000" stays "6000".
        sendMessage(sender, module.getMessage("ptime-success"),
                "time", timeArg.toLowerCase(Locale.ROOT),
                "player", target.getName());
        return true;
    }

    /**
     * Returns null for anything it cannot accept. Named presets map to fixed tick values and are
     * matched case-insensitively; any other input must be a plain whole number.
     */
    private Long parseTime(String input) {
        if (input == null) return null;
        switch (input.toLowerCase(Locale.ROOT)) {
            case "day":
                return 1000L;
            case "noon":
                return 6000L;
            case "night":
                return 13000L;
            case "midnight":
                return 18000L;
            case "dawn":
                return 0L;
            case "dusk":
                return 12000L;
            default:
                // Fall through to numeric tick parsing below
                break;
        }
        try {
            long ticks = Long.parseLong(input);
            // Both bounds are inclusive, so "24000" is accepted while "24001" and "-5" return
            // null.
            if (ticks < 0 || ticks > 24000L) return null;
            return ticks;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) return Collections.emptyList();
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> matches = new ArrayList<>();
            // "reset" is offered alongside the presets even though parseTime itself never sees it.
            for (String option : new String[] { "day", "noon", "night", "midnight", "dawn", "dusk", "reset" }) {
                if (option.startsWith(prefix)) {
                    matches.add(option);
                }
            }
            // Holders of the others permission also get visible online names that match the same
            // prefix.
            if (sender.hasPermission("jettunified.ptime.others")) {
                me.cydarix.jettunified.modules.vanish.VanishManager vm =
                        me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
                matches.addAll(Bukkit.getOnlinePlayers().stream()
                        .filter(p -> vm == null || vm.canSee(
                                sender instanceof Player viewer ? viewer : null, p))
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                        .collect(Collectors.toList()));
            }
            return matches;
        }
        // For the second argument, names are offered only to holders of the others permission and
        // only for players the sender can see.
        if (args.length == 2 && sender.hasPermission("jettunified.ptime.others")) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm =
                    me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            return Bukkit.getOnlinePlayers().stream()
                    .filter(p -> vm == null || vm.canSee(
                            sender instanceof Player viewer ? viewer : null, p))
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
