/*
 * Blocks chat and selected commands for muted players, taking the mute state and the blocked-chat
 * message from MuteManager. The blocked command set is copied from the module once when the
 * listener is built, so later changes to the module's list are not seen by this instance. Joins
 * are passed on to MuteManager.
 */
package me.cydarix.jettunified.modules.commands.moderation;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class MuteListener implements Listener {
    private final JettUnified plugin;
    private final ModerationModule module;
    private final MuteManager muteManager;
    /**
     * Entries are matched lowercased, either as a bare command name or as a "command firstArg"
     * pair.
     */
    private final Set<String> blockedCommands;

    public MuteListener(JettUnified plugin, ModerationModule module, MuteManager muteManager) {
        this.plugin = plugin;
        this.module = module;
        this.muteManager = muteManager;
        this.blockedCommands = new LinkedHashSet<>(module.getMuteBlockedCommands());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!muteManager.isMuted(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        muteManager.sendChatBlockedMessage(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!muteManager.isMuted(player.getUniqueId())) {
            return;
        }

        String raw = event.getMessage();
        if (raw == null || raw.isBlank()) {
            return;
        }

        // Splits on runs of whitespace after trimming, so "/Essentials:Msg  Bob hi" gives command
        // "msg" and first argument "bob".
        String[] tokens = raw.trim().split("\\s+", 3);
        String command = tokens[0].toLowerCase(Locale.ROOT);
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        // The namespace prefix is dropped, so "plugin:tell" is matched as "tell".
        command = command.substring(command.indexOf(':') + 1);
        String firstArg = tokens.length > 1 ? tokens[1].toLowerCase(Locale.ROOT) : null;

        if (!isBlockedCommand(command, firstArg)) {
            return;
        }

        event.setCancelled(true);
        muteManager.sendChatBlockedMessage(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        muteManager.handlePlayerJoin(event.getPlayer());
    }

    private boolean isBlockedCommand(String command, String firstArg) {
        if (command == null || command.isBlank()) {
            return false;
        }
        if (blockedCommands.contains(command)) {
            return true;
        }
        if (firstArg != null) {
            // An entry such as "mail send" blocks "/mail send Bob" but not "/mail read".
            if (blockedCommands.contains(command + " " + firstArg)) {
                return true;
            }
        }
        // These private-message names are blocked for muted players even when they are not in the
        // configured set.
        return List.of("msg", "m", "tell", "w", "whisper", "r", "reply", "pm", "me", "teammsg", "tm")
            .contains(command);
    }
}
