/*
 * Builds a player's tab-list name from the rank prefix a GroupManager supplies, gated by two
 * switches that are read fresh from the modules config on every call.
 */
package me.cydarix.jettunified;

import me.cydarix.jettunified.modules.tab.group.GroupManager;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Shows each player's LuckPerms rank prefix, switched in the rank-display section of modules.yml.
 */
public class RankDisplayManager {
    private final JettUnified plugin;
    private final GroupManager luckPerms;

    public RankDisplayManager(JettUnified plugin) {
        this.plugin = plugin;
        this.luckPerms = new GroupManager(plugin);
    }

    public boolean isEnabled() {
        // A missing key counts as on; because settings() is fetched each time, a reloaded modules
        // config takes effect without rebuilding this object.
        return settings().getBoolean("rank-display.enabled", true);
    }

    public boolean isTabEnabled() {
        return isEnabled() && settings().getBoolean("rank-display.tab", true);
    }

    /** The player's rank prefix as a legacy § string, "" when there is none. */
    public String getSerializedPrefixForPlayer(Player player) {
        if (!isEnabled()) {
            return "";
        }
        String prefix = luckPerms.getRankDataPrefix(player);
        // Parses the prefix's & colour codes into a component and writes it back out with § codes,
        // e.g. "&c[Admin] " becomes "§c[Admin] ".
        return LegacyComponentSerializer.legacySection().serialize(
                LegacyComponentSerializer.legacyAmpersand().deserialize(prefix));
    }

    public void updatePlayerDisplay(Player player) {
        if (!isTabEnabled()) {
            return;
        }
        player.setPlayerListName(getSerializedPrefixForPlayer(player) + player.getName());
    }

    private YamlConfiguration settings() {
        return plugin.getConfigManager().getModulesConfig();
    }
}
