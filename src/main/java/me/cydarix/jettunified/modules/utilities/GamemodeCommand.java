/*
 * Sets a fixed game mode on the sender or on a named online player. Each instance is bound to one
 * command name, one GameMode and a mode name, so several commands can share this class. The mode
 * name forms both the permission node and the mode placeholder in messages. When a vanish manager
 * exists, it hides untargetable players during execution and unseen players in tab completion.
 * Message text comes from the module and has its placeholders filled before MiniMessage parses it.
 */
package me.cydarix.jettunified.modules.utilities;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.vanish.VanishManager;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GamemodeCommand extends BaseCommand {

    private final UtilitiesModule module;
    private final GameMode gameMode;
    private final String modeName;

    public GamemodeCommand(JettUnified plugin, UtilitiesModule module, String name, GameMode gameMode, String modeName) {
        super(plugin, name);
        this.module = module;
        this.gameMode = gameMode;
        this.modeName = modeName;
    }

    @Override
    public String getPermission() {
        // For example, the mode name creative gives the node jettunified.gamemode.creative.
        return "jettunified.gamemode." + modeName;
    }

    @Override
    protected boolean requiresPlayer() {
        // The console may run this command, but it must then name a target.
        return false;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        Player target;

        if (args.length > 0) {
            // A player the sender may not target gets the same not-found reply as an offline one.
            target = Bukkit.getPlayer(args[0]);
            if (target == null || (VanishManager.getInstance() != null && !VanishManager.getInstance().isTargetable(sender, target))) {
                sendModuleMessage(sender, "gamemode-player-not-found", "name", args[0]);
                return true;
            }
        } else {
            if (!(sender instanceof Player player)) {
                sendModuleMessage(sender, "gamemode-player-required", "mode", label);
                return true;
            }
            target = player;
        }

        target.setGameMode(gameMode);
        sendModuleMessage(sender, "gamemode-success", "mode", modeName, "player", target.getName());
        // The target gets a separate notice only when another sender changed their mode.
        if (!sender.equals(target)) {
            sendModuleMessage(target, "gamemode-received", "mode", modeName);
        }
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            VanishManager vm = VanishManager.getInstance();
            // Names are matched by prefix without regard to case. A non-player sender is passed to
            // canSee as null.
            String partial = args[0].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                .filter(p -> vm == null || vm.canSee((sender instanceof Player pl) ? pl : null, p))
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(partial))
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Replacements are name/value pairs, and a trailing name without a value is ignored by the
     * loop bound. A missing or empty message sends nothing.
     */
    private void sendModuleMessage(CommandSender sender, String key, String... replacements) {
        String raw = module.getMessages().getString(key, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String rawKey = replacements[i];
            String value = replacements[i + 1];
            // A key given as <name> or {name} is reduced to name, and then both forms are replaced
            // in the text; for example, the key mode with the value creative turns {mode} into
            // creative.
            String bareKey = rawKey;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }
            raw = raw.replace("{" + bareKey + "}", value)
                     .replace("<" + bareKey + ">", value);
        }
        // Placeholders are filled in the raw text before MiniMessage parses it.
        sender.sendMessage(MiniMessage.miniMessage().deserialize(raw));
    }
}
