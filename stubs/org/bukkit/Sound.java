// Stand-in for the Paper API: the sounds this plugin plays or names in its settings.
package org.bukkit;

public enum Sound {
    ENTITY_ENDER_DRAGON_GROWL,
    ENTITY_ENDERMAN_TELEPORT,
    ENTITY_PLAYER_LEVELUP
}
