/*
 * Handles a whois lookup that resolves a typed name to an online or offline player and sends the
 * sender a block of MiniMessage lines about them. Execution checks the module toggle and the
 * argument count, then resolves the target. A target the vanish manager says the viewer cannot see
 * is handled as offline. Live stats and a rank line are added only for a visible online target.
 * Punishment flags come from the moderation module, fetched by id on each call, and that line is
 * left out when the module cannot be found. Tab completion offers the names of visible online
 * players that match the typed prefix.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.RankDisplayManager;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.commands.moderation.ModerationModule;
import me.cydarix.jettunified.modules.vanish.VanishManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WhoisCommand extends BaseCommand {

    /**
     * Supplies the enable toggle and the keyed messages that are sent back to the sender.
     */
    private final AdminToolsModule module;

    public WhoisCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "whois");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.whois";
    }

    @Override
    protected boolean requiresPlayer() {
        // The console may run this command, and every viewer check below applies only when the
        // sender is a Player.
        return false;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isWhoisEnabled()) {
            module.sendMessage(sender, "whois-disabled");
            return true;
        }

        if (args.length < 1) {
            module.sendMessage(sender, "whois-usage");
            return true;
        }

        // This may be null, and each vanish check is then skipped, so every player counts as
        // visible.
        VanishManager vm = VanishManager.getInstance();
        Player online = Bukkit.getPlayer(args[0]);
        if (online != null && vm != null) {
            // A target the viewer cannot see is dropped here, so it goes through the offline
            // lookup and shows like any player who has played before.
            if (sender instanceof Player viewer && !vm.canSee(viewer, online)) {
                online = null;
            }
        }
        UUID uuid;
        String name;
        boolean isOnline;
        if (online != null) {
            uuid = online.getUniqueId();
            name = online.getName();
            isOnline = true;
        } else {
            // hasPlayedBefore is false for a name never seen on this server, for example a typo,
            // and the command stops with whois-never.
            OfflinePlayer offline = Bukkit.getOfflinePlayer(args[0]);
            if (!offline.hasPlayedBefore()) {
                module.sendMessage(sender, "whois-never", "player", args[0]);
                return true;
            }
            uuid = offline.getUniqueId();
            // The stored profile may have no name, so the typed argument is shown instead.
            name = offline.getName() != null ? offline.getName() : args[0];
            // An offline profile can still report online, so its live player goes through the
            // vanish check again and is shown as Offline if hidden.
            isOnline = offline.isOnline();
            if (isOnline) {
                online = offline.getPlayer();
                if (online != null && vm != null && sender instanceof Player viewer && !vm.canSee(viewer, online)) {
                    online = null;
                    isOnline = false;
                }
            }
        }

        MiniMessage miniMessage = MiniMessage.miniMessage();
        List<Component> lines = new ArrayList<>();
        lines.add(miniMessage.deserialize("<gold><bold>Whois:</bold></gold> <white>" + name + "</white>"));
        lines.add(miniMessage.deserialize("<gray>UUID:</gray> <white>" + uuid + "</white>"));
        lines.add(miniMessage.deserialize("<gray>Status:</gray> <white>" + (isOnline ? "Online" : "Offline") + "</white>"));

        // online is only non-null together with isOnline after the branches above, so this block
        // runs only for a visible online player.
        if (online != null && isOnline) {
            lines.add(miniMessage.deserialize("<gray>GameMode:</gray> <white>" + online.getGameMode().name() + "</white>"));
            // Both values are rounded, so health 19.5 out of 20 shows as "20/20".
            lines.add(miniMessage.deserialize("<gray>Health:</gray> <white>" + Math.round(online.getHealth()) + "/" + Math.round(online.getMaxHealth())
                + "</white> <gray>Food:</gray> <white>" + online.getFoodLevel() + "</white> <gray>Level:</gray> <white>" + online.getLevel() + "</white>"));
            lines.add(miniMessage.deserialize("<gray>Ping:</gray> <white>" + online.getPing() + "ms</white>"));
            Location loc = online.getLocation();
            // Block coordinates are floored, so an x of -0.3 shows as -1.
            lines.add(miniMessage.deserialize("<gray>Location:</gray> <white>" + loc.getWorld().getName() + " "
                + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + "</white>"));
            // A null result means ranks are off or the prefix could not be built, and the line is
            // then omitted.
            Component rankLine = buildRankLine(online);
            if (rankLine != null) {
                lines.add(rankLine);
            }
        }

        // Punishments are keyed by UUID, so this line also appears for offline players.
        ModerationModule mod = getModeration();
        if (mod != null) {
            List<String> status = new ArrayList<>();
            if (mod.getBanRecord(uuid) != null) status.add("Banned");
            if (mod.getMuteRecord(uuid) != null) status.add("Muted");
            if (mod.isJailed(uuid)) status.add("Jailed");
            // Flags keep the fixed order Banned, Muted, Jailed, for example "Banned, Jailed", and
            // the line reads "None" when no flag is set.
            lines.add(miniMessage.deserialize("<gray>Punishments:</gray> <white>" + (status.isEmpty() ? "None" : String.join(", ", status)) + "</white>"));
        }

        for (Component line : lines) {
            sender.sendMessage(line);
        }
        return true;
    }

    /**
     * Returns "Rank: " followed by the player's prefix, or null when ranks are disabled, the
     * prefix is empty, or any step throws, so rank display never makes whois fail.
     */
    private Component buildRankLine(Player target) {
        RankDisplayManager ranks = getPlugin().getRankDisplayManager();
        if (ranks == null || !ranks.isEnabled()) {
            return null;
        }
        String serialized;
        try {
            serialized = ranks.getSerializedPrefixForPlayer(target);
        } catch (Exception ex) {
            return null;
        }
        if (serialized == null || serialized.isEmpty()) {
            return null;
        }
        try {
            Component base = MiniMessage.miniMessage().deserialize("<gray>Rank: </gray>");
            // The prefix string is parsed as legacy section-sign colour codes, not as MiniMessage.
            Component prefix = LegacyComponentSerializer.legacySection().deserialize(serialized);
            return Component.text().append(base).append(prefix).build();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Looks the module up by the id "commands/moderation". An exception or a module of another
     * type gives null.
     */
    private ModerationModule getModeration() {
        try {
            me.cydarix.jettunified.modules.Module mod = getPlugin().getModuleManager().getModule("commands/moderation");
            if (mod instanceof ModerationModule moderation) {
                return moderation;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A sender without the whois permission gets no suggestions.
        if (!sender.hasPermission(getPermission())) return Collections.emptyList();
        if (args.length == 1) {
            VanishManager vm = VanishManager.getInstance();
            // The console passes null as the viewer to canSee. Names are matched
            // case-insensitively by prefix, so "st" matches "Steve".
            return Bukkit.getOnlinePlayers().stream()
                .filter(p -> vm == null || vm.canSee(sender instanceof Player ? (Player) sender : null, p))
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
