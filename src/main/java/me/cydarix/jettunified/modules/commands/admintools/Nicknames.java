package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.tab.TabModule;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * The name a player is shown by: the nickname set with /nick while admin tools is on, else the real name.
 */
public final class Nicknames {
    private Nicknames() {
    }

    public static String displayName(JettUnified plugin, Player player) {
        if (plugin.getModuleManager().getModule("commands/admintools") instanceof AdminToolsModule module
                && module.isEnabled()) {
            String nick = module.getSocialStore().getNick(player.getUniqueId());
            if (nick != null && !nick.isBlank()) {
                return nick;
            }
        }
        return player.getName();
    }

    public static Component displayNameComponent(JettUnified plugin, Player player) {
        return Component.text(displayName(plugin, player));
    }

    /** Shows the display name (as the module last set it) in the tab list too: through tab when tab formats names. */
    public static void refresh(JettUnified plugin, Player player) {
        if (plugin.getModuleManager().getModule("tab") instanceof TabModule tab && tab.isTabFormattingEnabled()) {
            tab.getFormattingManager().update(player);
        } else {
            player.playerListName(player.displayName());
        }
    }
}
