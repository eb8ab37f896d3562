/*
 * Turns the "groups" config section into per-group tab-list and nametag prefix/suffix formats, and
 * works out which prefix or suffix each player should show. load fills a map keyed by lowercase
 * group name and sets one fallback format. Player lookups ask LuckPerms, through reflection, for
 * the player's primary group, prefix and suffix, and return a neutral value when LuckPerms is
 * absent or any call fails. The effective prefix and suffix methods use the live LuckPerms value
 * first, then the matching group format, and return an empty string for a format that is only a
 * LuckPerms placeholder. Config groups are found only after load has run; before that the empty
 * built-in default applies.
 */
package me.cydarix.jettunified.modules.tab.group;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages tab groups.
 *
 * Reads groups from the "groups:" section of the config. Each group has:
 *   tabprefix     — string placed before the player name in the tab player list
 *   tagprefix     — string placed before the player name in nametags (above head)
 *   tabsuffix     — string placed after the player name in the tab player list
 *   tagsuffix     — string placed after the player name in nametags (above head)
 *
 * A group named "_DEFAULT_" or "default" becomes the fallback format.
 *
 * Example:
 * <pre>
 * groups:
 *   Owner:
 *     tabprefix: "&4OWNER &4|"
 *     tagprefix: "&4OWNER &4>"
 *     tabsuffix: ""
 *     tagsuffix: ""
 * </pre>
 */
public class GroupManager {

    /**
     * One group's four display strings, plus the config key they came from with its original case
     * kept.
     */
    public record GroupFormat(
        String name,
        String tabprefix,
        String tagprefix,
        String tabsuffix,
        String tagsuffix
    ) {}

    private final JettUnified plugin;
    /**
     * Keyed by lowercase group name so lookups ignore case; the default group is never stored here
     * and lives in defaultGroup instead.
     */
    private final Map<String, GroupFormat> groups = new HashMap<>();
    /**
     * Starts with all-empty strings, so lookups made before load give blank prefixes and suffixes.
     */
    private GroupFormat defaultGroup = new GroupFormat("_DEFAULT_", "", "", "", "");

    public GroupManager(JettUnified plugin) {
        this.plugin = plugin;
    }

    public void load(YamlConfiguration config) {
        // Clearing first means groups deleted from the config disappear on reload.
        groups.clear();
        ConfigurationSection sec = config.getConfigurationSection("groups");
        if (sec == null) {
            // With no groups section, every player falls back to LuckPerms prefix and suffix
            // placeholders in both the tab list and the nametag.
            defaultGroup = new GroupFormat(
                "_DEFAULT_",
                "%luckperms-prefix%",
                "%luckperms-prefix%",
                "%luckperms-suffix%",
                "%luckperms-suffix%"
            );
            return;
        }

        // getKeys(false) yields only the direct children, which are the group names; a child whose
        // value is not a section, such as a plain string, is skipped on the next line.
        for (String key : sec.getKeys(false)) {
            ConfigurationSection g = sec.getConfigurationSection(key);
            if (g == null) continue;

            // Missing keys default to empty strings, so a group can define only the parts it
            // needs.
            String tabprefix = g.getString("tabprefix", "");
            String tagprefix = g.getString("tagprefix", "");
            String tabsuffix = g.getString("tabsuffix", "");
            String tagsuffix = g.getString("tagsuffix", "");

            GroupFormat fmt = new GroupFormat(key, tabprefix, tagprefix, tabsuffix, tagsuffix);
            // Either name in any case replaces the fallback; if both are present, whichever is
            // iterated last wins.
            if (key.equalsIgnoreCase("_DEFAULT_") || key.equalsIgnoreCase("default")) {
                defaultGroup = fmt;
            } else {
                // Lowercased so that a config key "Owner" matches a LuckPerms primary group
                // "owner".
                groups.put(key.toLowerCase(), fmt);
            }
        }

        if (defaultGroup == null) {
            defaultGroup = new GroupFormat(
                "_DEFAULT_",
                "%luckperms-prefix%",
                "%luckperms-prefix%",
                "%luckperms-suffix%",
                "%luckperms-suffix%"
            );
        }
    }

    /**
     * Returns the GroupFormat for a player.
     * Checks LuckPerms primary group; falls back to _DEFAULT_.
     */
    public GroupFormat getGroupFormat(Player player) {
        // getPrimaryGroup cannot return null because it falls back to "default"; since that name
        // is never stored in groups, the fallback ends at defaultGroup.
        String group = getPrimaryGroup(player);
        GroupFormat fmt = groups.get(group.toLowerCase());
        return fmt != null ? fmt : defaultGroup;
    }

    /**
     * Returns the GroupFormat for a specific group name.
     */
    public GroupFormat getGroupFormat(String groupName) {
        if (groupName == null) return defaultGroup;
        return groups.getOrDefault(groupName.toLowerCase(), defaultGroup);
    }

    /**
     * Returns the LuckPerms prefix if present, otherwise the group format prefix.
     */
    public String getEffectiveTabPrefix(Player player) {
        String luck = getLuckPermsPrefixRaw(player);
        if (luck != null && !luck.trim().isEmpty()) return luck;
        String groupPrefix = getGroupFormat(player).tabprefix();
        // The LuckPerms value checked above was blank, so a format that only holds a LuckPerms
        // placeholder yields "" instead of raw placeholder text; for example, tabprefix
        // "%luckperms-prefix%" with no LuckPerms prefix gives "".
        if (groupPrefix != null && groupPrefix.contains("%luckperms")) return "";
        return groupPrefix != null ? groupPrefix : "";
    }

    public String getEffectiveTagPrefix(Player player) {
        String luck = getLuckPermsPrefixRaw(player);
        if (luck != null && !luck.trim().isEmpty()) return luck;
        String groupPrefix = getGroupFormat(player).tagprefix();
        if (groupPrefix != null && groupPrefix.contains("%luckperms")) return "";
        return groupPrefix != null ? groupPrefix : "";
    }

    /**
     * Same three-step order as the prefixes, using the LuckPerms suffix and the group's tab
     * suffix.
     */
    public String getEffectiveTabSuffix(Player player) {
        String luck = getLuckPermsSuffixRaw(player);
        if (luck != null && !luck.trim().isEmpty()) return luck;
        String groupSuffix = getGroupFormat(player).tabsuffix();
        if (groupSuffix != null && groupSuffix.contains("%luckperms")) return "";
        return groupSuffix != null ? groupSuffix : "";
    }

    public String getEffectiveTagSuffix(Player player) {
        String luck = getLuckPermsSuffixRaw(player);
        if (luck != null && !luck.trim().isEmpty()) return luck;
        String groupSuffix = getGroupFormat(player).tagsuffix();
        if (groupSuffix != null && groupSuffix.contains("%luckperms")) return "";
        return groupSuffix != null ? groupSuffix : "";
    }

    /** Gets the LuckPerms prefix via reflection. */
    public String getRankDataPrefix(Player player) {
        // Unlike the effective getters, no group format is consulted, so a blank or
        // whitespace-only LuckPerms prefix yields "".
        String luck = getLuckPermsPrefixRaw(player);
        if (luck != null && !luck.trim().isEmpty()) return luck;
        return "";
    }

    /** Gets the LuckPerms suffix via reflection. */
    public String getRankDataSuffix(Player player) {
        String luck = getLuckPermsSuffixRaw(player);
        if (luck != null && !luck.trim().isEmpty()) return luck;
        return "";
    }

    // ── LuckPerms reflection helpers ─────────────────────────────────

    private String getLuckPermsPrefixRaw(Player player) {
        try {
            // Checking for the plugin first avoids loading LuckPerms API classes when it is not
            // installed; any reflective failure, such as a missing method, is caught and becomes
            // "".
            if (plugin.getServer().getPluginManager().getPlugin("LuckPerms") == null) return "";
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object api = provider.getMethod("get").invoke(null);
            Object um = api.getClass().getMethod("getUserManager").invoke(api);
            Object user = um.getClass().getMethod("getUser", UUID.class)
                    .invoke(um, player.getUniqueId());
            // LuckPerms' getUser yields null when no user is loaded for that UUID, which is
            // treated as no prefix.
            if (user == null) return "";
            // Walks from the user to its cached data to its meta data to reach the resolved
            // prefix.
            Object cached = user.getClass().getMethod("getCachedData").invoke(user);
            Object meta = cached.getClass().getMethod("getMetaData").invoke(cached);
            String prefix = (String) meta.getClass().getMethod("getPrefix").invoke(meta);
            return prefix != null ? prefix : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Follows the same reflective path as the prefix helper but calls getSuffix at the end.
     */
    private String getLuckPermsSuffixRaw(Player player) {
        try {
            if (plugin.getServer().getPluginManager().getPlugin("LuckPerms") == null) return "";
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object api = provider.getMethod("get").invoke(null);
            Object um = api.getClass().getMethod("getUserManager").invoke(api);
            Object user = um.getClass().getMethod("getUser", UUID.class)
                    .invoke(um, player.getUniqueId());
            if (user == null) return "";
            Object cached = user.getClass().getMethod("getCachedData").invoke(user);
            Object meta = cached.getClass().getMethod("getMetaData").invoke(cached);
            String suffix = (String) meta.getClass().getMethod("getSuffix").invoke(meta);
            return suffix != null ? suffix : "";
        } catch (Exception e) {
            return "";
        }
    }

    // ── LuckPerms group detection ────────────────────────────────────

    private String getPrimaryGroup(Player player) {
        try {
            // Every failure path returns "default", which never matches a key in groups, so
            // callers fall through to defaultGroup.
            if (plugin.getServer().getPluginManager().getPlugin("LuckPerms") == null) return "default";
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object api = provider.getMethod("get").invoke(null);
            Object um = api.getClass().getMethod("getUserManager").invoke(api);
            Object user = um.getClass().getMethod("getUser", UUID.class)
                    .invoke(um, player.getUniqueId());
            if (user == null) return "default";
            String g = (String) user.getClass().getMethod("getPrimaryGroup").invoke(user);
            return g != null ? g : "default";
        } catch (Exception e) {
            return "default";
        }
    }

    /** Returns a copy of all non-default groups, keyed by lowercase name. */
    public Map<String, GroupFormat> getAllGroups() {
        // Map.copyOf returns an unmodifiable snapshot, so callers cannot change the loaded groups.
        return Map.copyOf(groups);
    }
}
