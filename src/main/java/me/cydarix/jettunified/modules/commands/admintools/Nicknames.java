package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;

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

    /** Shows the player's display name (as the module last set it) in the tab list too. */
    public static void refresh(JettUnified plugin, Player player) {
        player.playerListName(player.displayName());
    }
}
