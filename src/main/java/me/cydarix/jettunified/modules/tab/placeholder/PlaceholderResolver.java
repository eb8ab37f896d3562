/*
 * Expands percent-delimited placeholder tokens in a text for one player and returns the finished
 * string. resolve runs a fixed pipeline: animation tokens first, then literal player and server
 * tokens, then regex-driven datetime and statistic tokens, then economy, team and LuckPerms
 * tokens, and PlaceholderAPI last. Each stage takes and returns the whole string, so text produced
 * by an earlier stage can still be matched by a later one. Optional integrations are reached
 * through reflection, and their failures are caught and turned into empty strings or fixed
 * defaults. The only mutable state is the PlaceholderAPI hook, which is set once during
 * construction.
 */
package me.cydarix.jettunified.modules.tab.placeholder;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.tab.animation.AnimationManager;
import me.cydarix.jettunified.modules.tab.group.GroupManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public class PlaceholderResolver {

    /**
     * Used for logging, for module lookups by key ("teams", "economy"), and as the target of the
     * reflective getEconomyManager fallback.
     */
    private final JettUnified plugin;
    /**
     * Called unconditionally at the start of resolve, so it must not be null.
     */
    private final AnimationManager animationManager;
    /**
     * May be null. A null value switches resolveLuckPerms from rank and group data to reading
     * prefix and suffix straight from LuckPerms.
     */
    private final GroupManager groupManager;
    /**
     * Written only by hookPlaceholderAPI. resolve calls PlaceholderAPI only when this flag is true
     * and the cached Method below is non-null.
     */
    private boolean placeholderAPIEnabled = false;
    private java.lang.reflect.Method placeholderAPISetPlaceholders = null;

    /**
     * The PlaceholderAPI hook is probed only here. PlaceholderAPI must already be registered with
     * the plugin manager when this runs, because it is not checked again later.
     */
    public PlaceholderResolver(JettUnified plugin, AnimationManager animationManager, GroupManager groupManager) {
        this.plugin = plugin;
        this.animationManager = animationManager;
        this.groupManager = groupManager;
        hookPlaceholderAPI();
    }

    /**
     * Leaves groupManager null, so LuckPerms prefix and suffix are read directly through
     * reflection.
     */
    public PlaceholderResolver(JettUnified plugin, AnimationManager animationManager) {
        this(plugin, animationManager, null);
    }

    /**
     * Checks for the plugin by name, loads its API class by name and caches the static
     * setPlaceholders(Player, String) Method. Any reflection failure leaves the flag false, and
     * the log line appears only on success.
     */
    private void hookPlaceholderAPI() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                Class<?> clazz = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                placeholderAPISetPlaceholders = clazz.getMethod("setPlaceholders", Player.class, String.class);
                placeholderAPIEnabled = true;
                plugin.getLogger().info("[TAB] Hooked into PlaceholderAPI");
            } catch (Exception ignored) {
                placeholderAPIEnabled = false;
            }
        }
    }

    /**
     * A null text yields "", but player is dereferenced without a check and must be non-null.
     */
    public String resolve(Player player, String text) {
        if (text == null) return "";

        // The literal replacements below are plain String.replace calls whose values are all
        // computed eagerly. That means getTps1, getRamUsed, the biome lookup and the other helpers
        // run on every call, even when their token is absent. %health% rounds while
        // %health_rounded% truncates: health 19.6 gives "20" and "19" respectively. %exp% turns
        // the progress fraction into a percentage, so 0.375 becomes Math.round(37.5) = 38.
        String result = text;

        // ── Animation placeholders ──
        result = animationManager.replaceAnimations(result);

        // ── Player and server placeholders ──
        result = result.replace("%player%", player.getName())
                        .replace("%player_name%", player.getName())
                        .replace("%player_name%", player.getName())
                        .replace("%player_displayname%", getDisplayName(player))
                        .replace("%displayname%", player.getDisplayName())
                        .replace("%player_displayname%", getDisplayName(player))
                        .replace("%world%", player.getWorld().getName())
                        .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                        .replace("%online_players%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                        .replace("%server_online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                        .replace("%max_online%", String.valueOf(Bukkit.getMaxPlayers()))
                        .replace("%server_max_players%", String.valueOf(Bukkit.getMaxPlayers()))
                        .replace("%ping%", String.valueOf(player.getPing()))
                        .replace("%player_ping%", String.valueOf(player.getPing()))
                        .replace("%health%", String.valueOf(Math.round(player.getHealth())))
                        .replace("%player_health%", String.valueOf(Math.round(player.getHealth())))
                        .replace("%health_rounded%", String.valueOf((int) player.getHealth()))
                        .replace("%max_health%", String.valueOf(getMaxHealth(player)))
                        .replace("%level%", String.valueOf(player.getLevel()))
                        .replace("%exp%", String.valueOf(Math.round(player.getExp() * 100)))
                        .replace("%food%", String.valueOf(player.getFoodLevel()))
                        .replace("%gamemode%", player.getGameMode().name())
                        .replace("%x%", String.valueOf(player.getLocation().getBlockX()))
                        .replace("%player_x%", String.valueOf(player.getLocation().getBlockX()))
                        .replace("%y%", String.valueOf(player.getLocation().getBlockY()))
                        .replace("%player_y%", String.valueOf(player.getLocation().getBlockY()))
                        .replace("%z%", String.valueOf(player.getLocation().getBlockZ()))
                        .replace("%player_z%", String.valueOf(player.getLocation().getBlockZ()))
                        .replace("%player_direction%", getPlayerDirection(player))
                        .replace("%player_biome%", getPlayerBiome(player))
                        .replace("%world_time_24%", getWorldTime24(player))
                        .replace("%server_ram_used%", getRamUsed())
                        .replace("%server_tps_1%", getTps1());

        // datetimeformat_...
        result = resolveDateTimePlaceholders(result);

        // statistic_...
        result = resolveStatisticPlaceholders(player, result);

        // Economy placeholders
        result = resolveEconomyPlaceholders(player, result);

        // ── Teams placeholders ──
        result = resolveTeamPlaceholders(player, result);
        
        // ── LuckPerms ──
        result = resolveLuckPerms(player, result);

        // ── PlaceholderAPI ──
        if (placeholderAPIEnabled && placeholderAPISetPlaceholders != null) {
            // setPlaceholders is static, so it is invoked with a null receiver. It sees only
            // tokens the built-in stages left untouched. If the call fails, the built-in result is
            // returned as is.
            try {
                result = (String) placeholderAPISetPlaceholders.invoke(null, player, result);
            } catch (Exception ignored) {}
        }

        return result;
    }

    /**
     * Resolve team placeholders like %teams_prefix% and %team_prefix% by pulling
     * the configured teams (via TeamsModule) and inserting the
     * tab prefix for the player.
     */
    private String resolveTeamPlaceholders(Player player, String text) {
        // The guard is case-insensitive, but the replacements below match only the exact lowercase
        // spellings. "%team" also covers the "%teams_prefix%" spelling.
        if (text == null || !text.toLowerCase().contains("%team")) return text;
        try {
            me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("teams");
            // The pattern-matching instanceof binds teams only when the module is a TeamsModule
            // that reports itself enabled. Otherwise the else branch strips the same six tokens to
            // empty.
            if (mod instanceof me.cydarix.jettunified.modules.teams.TeamsModule teams && teams.isEnabled()) {
                String teamKey = teams.getPlayerTeamKey(player.getUniqueId());
                // A player without a team key gets an empty team name instead of a lookup.
                String teamName = teamKey != null ? teams.getTeamDisplayName(teamKey) : "";
                String teamPrefix = "";
                // A failing prefix lookup is isolated here, so the name tokens are still replaced.
                try { teamPrefix = teams.getTabPrefixForPlayer(player); } catch (Exception ignored) {}

                // Replace multiple common naming variants
                text = text.replace("%team_prefix%", teamPrefix)
                           .replace("%team-prefix%", teamPrefix)
                           .replace("%teams_prefix%", teamPrefix)
                           .replace("%team_name%", teamName != null ? teamName : "")
                           .replace("%team_displayname%", teamName != null ? teamName : "")
                           .replace("%team-displayname%", teamName != null ? teamName : "");
            } else {
                // Teams module not available — strip placeholders to avoid raw text
                text = text.replace("%team_prefix%", "")
                           .replace("%team-prefix%", "")
                           .replace("%teams_prefix%", "")
                           .replace("%team_name%", "")
                           .replace("%team_displayname%", "")
                           .replace("%team-displayname%", "");
            }
        } catch (Exception ignored) {}
        return text;
    }

    /**
     * Resolve economy placeholders like %player_balance_formatted%, %balance_formatted%, and custom currency placeholders
     */
    private String resolveEconomyPlaceholders(Player player, String text) {
        if (text == null) return text;
        String lower = text.toLowerCase();
        // This is a plain substring test, so any text containing "balance" or "currency" (even
        // outside a token) triggers the lookup. Only the exact tokens below are replaced, though.
        boolean has = lower.contains("balance") || lower.contains("currency");
        if (!has) return text;

        try {
            me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("economy");
            me.cydarix.jettunified.modules.economy.EconomyManager econ = null;
            if (mod instanceof me.cydarix.jettunified.modules.economy.EconomyModule) {
                // Preferred source: the manager owned by the registered economy module.
                econ = ((me.cydarix.jettunified.modules.economy.EconomyModule) mod).getEconomyManager();
            } else {
                // Fallback: try to get EconomyManager from plugin instance directly
                try {
                    // Fallback when the "economy" key is missing or holds another type. The plugin
                    // class is asked reflectively for getEconomyManager, and econ stays null if
                    // there is none.
                    java.lang.reflect.Method m = plugin.getClass().getMethod("getEconomyManager");
                    econ = (me.cydarix.jettunified.modules.economy.EconomyManager) m.invoke(plugin);
                } catch (Exception ignored) {}
            }

            // These defaults are what the tokens become when no economy manager was found, so the
            // tokens never stay raw in that case.
            double bal = 0.0;
            String formattedBalance = "$0.00";
            String rawBalance = "0.00";
            String currency = "";
            String currencyPlural = "";

            if (econ != null) {
                boolean available = false;
                try {
                    // Availability gates only the balance fetch. Formatting and currency names
                    // still run with bal = 0.0 when the economy is unavailable.
                    available = econ.isAvailable();
                } catch (Exception ignored) {}

                if (available) {
                    try {
                        bal = econ.getBalance(player);
                    } catch (Exception ignored) {}
                }

                try {
                    rawBalance = econ.formatRaw(bal);
                } catch (Exception ignored) {
                    // Builds the format string from the configured decimal count: decimals 2 and
                    // bal 12.5 give "%.2f" and "12.50". If getDecimals itself throws, the outer
                    // catch returns the text with its tokens unreplaced.
                    rawBalance = String.format("%." + econ.getDecimals() + "f", bal);
                }

                try {
                    formattedBalance = econ.format(bal);
                } catch (Exception ignored) {
                    try {
                        // Second fallback: %amount% is substituted into the configured currency
                        // format. If that also fails, the raw number is used.
                        formattedBalance = econ.getCurrencyFormat().replace("%amount%", rawBalance);
                    } catch (Exception ignored2) {
                        formattedBalance = rawBalance;
                    }
                }

                // Get currency names - always attempt these even if available=false
                try {
                    // A null name is normalised to "" so the replace calls below never receive
                    // null.
                    currency = econ.getCurrencyName();
                    if (currency == null) currency = "";
                } catch (Exception ignored) {
                    currency = "";
                }

                try {
                    currencyPlural = econ.getCurrencyNamePlural();
                    if (currencyPlural == null) currencyPlural = "";
                } catch (Exception ignored) {
                    currencyPlural = "";
                }
            }

            // Replace economy placeholders - ensure we always replace even with empty values
            text = text
                .replace("%player_balance_formatted%", formattedBalance)
                .replace("%player_balance%", rawBalance)
                .replace("%balance_formatted%", formattedBalance)
                .replace("%balance%", rawBalance)
                .replace("%currency_plural%", currencyPlural)
                .replace("%currency_name%", currency)
                .replace("%currency%", currency);

        } catch (Exception ignored) {}

        // Reached with the original text when an exception escapes the inner handlers before the
        // replacement chain, leaving the tokens raw.
        return text;
    }

    /**
     * Resolve LuckPerms placeholders if LuckPerms is available
     */
    private String resolveLuckPerms(Player player, String text) {
        // There is no null check here. resolve already turned null into "". The guard is
        // case-sensitive.
        if (!text.contains("%luckperms")) return text;

        try {
            String effectivePrefix;
            String effectiveSuffix;

            // Rank data wins. An empty or null rank prefix or suffix falls back to the group
            // format's tab values.
            if (groupManager != null) {
                effectivePrefix = groupManager.getRankDataPrefix(player);
                effectiveSuffix = groupManager.getRankDataSuffix(player);

                // Fall back to the group format's tabprefix/tabsuffix if no rank prefix/suffix is set
                if (effectivePrefix == null || effectivePrefix.isEmpty()) {
                    // A group value that itself contains %luckperms is rejected. replace makes a
                    // single pass, so such a value would be inserted and left unexpanded. If
                    // getGroupFormat returns null, the outer catch returns the text unchanged.
                    String gp = groupManager.getGroupFormat(player).tabprefix();
                    if (gp != null && !gp.contains("%luckperms") && !gp.isEmpty()) effectivePrefix = gp;
                }
                if (effectiveSuffix == null || effectiveSuffix.isEmpty()) {
                    String gs = groupManager.getGroupFormat(player).tabsuffix();
                    if (gs != null && !gs.contains("%luckperms") && !gs.isEmpty()) effectiveSuffix = gs;
                }
            } else {
                // No group manager — use LuckPerms directly
                String luck = getLuckPermsPrefixRaw(player);
                // A whitespace-only LuckPerms prefix counts as empty, e.g. "  " becomes "".
                effectivePrefix = (luck != null && !luck.trim().isEmpty()) ? luck : "";

                String luckSuf = getLuckPermsSuffixRaw(player);
                effectiveSuffix = (luckSuf != null && !luckSuf.trim().isEmpty()) ? luckSuf : "";
            }

            // The group always comes from LuckPerms, even when a group manager exists. It resolves
            // to "default" when LuckPerms is absent or the user is not found.
            String group = getLuckPermsGroup(player);

            text = text.replace("%luckperms-prefix%", effectivePrefix != null ? effectivePrefix : "")
                    .replace("%luckperms-suffix%", effectiveSuffix != null ? effectiveSuffix : "")
                    .replace("%luckperms_group%", group)
                    .replace("%luckperms-primary-group%", group);
        } catch (Exception ignored) {}

        return text;
    }

    /**
     * Walks LuckPermsProvider.get → getUserManager → getUser(UUID) → getCachedData → getMetaData →
     * getPrefix by reflection on every call, with nothing cached. A null user, a null prefix or
     * any reflection failure all yield "".
     */
    private String getLuckPermsPrefixRaw(Player player) {
        try {
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object api = provider.getMethod("get").invoke(null);
            Object userManager = api.getClass().getMethod("getUserManager").invoke(api);
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.getUniqueId());
            if (user == null) return "";
            Object cached = user.getClass().getMethod("getCachedData").invoke(user);
            Object meta = cached.getClass().getMethod("getMetaData").invoke(cached);
            String prefix = (String) meta.getClass().getMethod("getPrefix").invoke(meta);
            return prefix != null ? prefix : "";
        } catch (Exception ignored) {
            return "";
        }
    }
    
    /**
     * Same reflective path as the prefix lookup, ending in getSuffix, with the same "" result for
     * a null user, a null suffix or any failure.
     */
    private String getLuckPermsSuffixRaw(Player player) {
        try {
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object api = provider.getMethod("get").invoke(null);
            Object userManager = api.getClass().getMethod("getUserManager").invoke(api);
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.getUniqueId());
            if (user == null) return "";
            Object cached = user.getClass().getMethod("getCachedData").invoke(user);
            Object meta = cached.getClass().getMethod("getMetaData").invoke(cached);
            String suffix = (String) meta.getClass().getMethod("getSuffix").invoke(meta);
            return suffix != null ? suffix : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Reads the user's primary group by name. A null user, a null group or any failure gives
     * "default".
     */
    private String getLuckPermsGroup(Player player) {
        try {
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object api = provider.getMethod("get").invoke(null);
            Object userManager = api.getClass().getMethod("getUserManager").invoke(api);
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.getUniqueId());
            if (user == null) return "default";
            String group = (String) user.getClass().getMethod("getPrimaryGroup").invoke(user);
            return group != null ? group : "default";
        } catch (Exception ignored) {
            return "default";
        }
    }

    /**
     * Backs %player_displayname% only. %displayname% uses player.getDisplayName() directly. A
     * customised legacy name wins. Next comes the Adventure display name serialized with
     * section-sign colour codes, if it differs from the username. Next is the legacy name even
     * when it equals the username. The username is the last resort.
     */
    private String getDisplayName(Player player) {
        // Try legacy player.getDisplayName() first (works across most servers/plugins)
        try {
            String legacy = player.getDisplayName();
            if (legacy != null && !legacy.equals(player.getName())) {
                return legacy;
            }
            // If legacy returned the raw username, try Adventure Component displayName
            // (some newer API bridges use Adventure Component for displayName)
            try {
                Component comp = player.displayName();
                if (comp != null) {
                    String serialized = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().serialize(comp);
                    if (serialized != null && !serialized.isEmpty() && !serialized.equals(player.getName())) {
                        return serialized;
                    }
                }
            } catch (Exception ignored) {
                // ignore Adventure failures
            }
        } catch (Exception ignored) {
            // ignore
        }
        try {
            String legacy = player.getDisplayName();
            if (legacy != null) return legacy;
        } catch (Exception ignored) {}
        return player.getName();
    }

    private String getPlayerDirection(Player player) {
        try {
            // Try modern API: Player#getFacing() exists on many servers (returns BlockFace-like value)
            try {
                // Looked up reflectively on the runtime player class. Its toString is returned
                // directly, e.g. an enum constant such as "NORTH".
                java.lang.reflect.Method m = player.getClass().getMethod("getFacing");
                Object facing = m.invoke(player);
                if (facing != null) {
                    return facing.toString();
                }
            } catch (Exception ignored) {}

            // Fallback: compute cardinal direction from yaw
            float yaw = player.getLocation().getYaw();
            // Java's % keeps the sign, so negative yaw must be shifted up. For example, yaw -100
            // stays -100 after % 360, becomes 260 after adding 360, and falls in the EAST range.
            yaw = yaw % 360f;
            if (yaw < 0) yaw += 360f;
            // Minecraft yaw 0 faces south and 90 faces west. Each direction owns a 90-degree
            // sector centred on its axis.
            if (yaw >= 315 || yaw < 45) return "SOUTH";
            if (yaw >= 45 && yaw < 135) return "WEST";
            if (yaw >= 135 && yaw < 225) return "NORTH";
            return "EAST";
        } catch (Exception ignored) {}
        return "UNKNOWN";
    }

    private String getPlayerBiome(Player player) {
        try {
            org.bukkit.Location loc = player.getLocation();
            org.bukkit.block.Block block = loc.getBlock();
            // The block's biome is tried first. The world lookup at the same location is the
            // fallback, and "UNKNOWN" covers nulls and exceptions.
            org.bukkit.block.Biome biome = block.getBiome();
            if (biome != null) return biome.name();
            org.bukkit.block.Biome b = player.getWorld().getBiome(loc);
            return b != null ? b.name() : "UNKNOWN";
        } catch (Exception ignored) {}
        return "UNKNOWN";
    }

    private String getWorldTime24(Player player) {
        try {
            // Tick 0 maps to 06:00, as the code's comment says. Worked example: 13500 gives (13 +
            // 6) % 24 = 19 hours and (500 * 60) / 1000 = 30 minutes, so "19:30". 18000 wraps to
            // "00:00".
            long time = player.getWorld().getTime(); // in ticks 0..23999
            // convert MC time to 24h (ticks 0 = 6:00 AM)
            int hours = (int)((time / 1000 + 6) % 24);
            int minutes = (int)(((time % 1000) * 60) / 1000);
            return String.format("%02d:%02d", hours, minutes);
        } catch (Exception ignored) {}
        return "00:00";
    }

    private String getRamUsed() {
        try {
            // Heap in use is allocated minus free memory. Integer division to MiB truncates, so
            // 1.9 MiB shows as "1".
            long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            long mb = used / (1024 * 1024);
            return String.valueOf(mb);
        } catch (Exception ignored) {}
        return "0";
    }

    private String getTps1() {
        try {
            Server server = Bukkit.getServer();
            
            // Try the server implementation's getTPS() method
            try {
                // The implementation's getTPS is called by reflection and its first array element
                // is used. It is capped at 20, so 20.03 prints "20.00". String.format follows the
                // default locale, so the decimal separator may be a comma.
                java.lang.reflect.Method m = server.getClass().getMethod("getTPS");
                Object result = m.invoke(server);
                if (result instanceof double[] arr && arr.length > 0) {
                    double tps = Math.min(20.0, arr[0]);
                    return String.format("%.2f", tps);
                }
            } catch (Exception ignored) {}
            
            // Fallback to Bukkit-level methods if available
            try {
                // Static fallback on the Bukkit class. When neither method exists or returns a
                // usable array, "20.00" is reported.
                java.lang.reflect.Method m2 = Bukkit.class.getMethod("getTPS");
                Object result = m2.invoke(null);
                if (result instanceof double[] arr && arr.length > 0) {
                    double tps = Math.min(20.0, arr[0]);
                    return String.format("%.2f", tps);
                }
            } catch (Exception ignored) {}
            
        } catch (Exception ignored) {}
        
        return "20.00";
    }

    private String resolveDateTimePlaceholders(String text) {
        if (text == null || !text.toLowerCase().contains("%datetimeformat_")) return text;
        try {
            // The lazy group stops at the next %, so a format cannot contain %. The pattern is
            // recompiled on every call.
            Pattern pattern = Pattern.compile("%datetimeformat_(.*?)%", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String inner = matcher.group(1); // e.g. time_HH:mm:ss or date_dd/MM/yyyy or custom pattern
                String format = inner;
                // Worked example: "%datetimeformat_time_HH:mm%" captures "time_HH:mm", and
                // stripping the five-character prefix leaves "HH:mm". The prefix test ignores
                // case.
                if (format.toLowerCase().startsWith("time_")) {
                    format = format.substring(5);
                } else if (format.toLowerCase().startsWith("date_")) {
                    format = format.substring(5);
                }
                String replacement;
                try {
                    DateTimeFormatter fmt = DateTimeFormatter.ofPattern(format);
                    // Uses the system default time zone. An invalid pattern turns the whole token
                    // into "".
                    replacement = LocalDateTime.now().format(fmt);
                } catch (Exception ex) {
                    replacement = "";
                }
                // quoteReplacement keeps any $ or \ in the formatted value from being read as
                // group references.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(sb);
            return sb.toString();
        } catch (Exception ignored) {}
        return text;
    }

    private String resolveStatisticPlaceholders(Player player, String text) {
        // Each match is replaced with a count. "0" is the answer for unknown names, unsupported
        // types and any lookup failure.
        if (text == null || !text.toLowerCase().contains("%statistic_")) return text;
        try {
            Pattern pattern = Pattern.compile("%statistic_(.*?)%", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String statNameRaw = matcher.group(1);
                String replacement = "0";
                try {
                    String key = statNameRaw.toLowerCase();
                    if (key.startsWith("mine_block_")) {
                        // The block name keeps its original case here. For example,
                        // "%statistic_mine_block_stone%" gives "stone", tried as Material.STONE.
                        String blockName = statNameRaw.substring("mine_block_".length());
                        Material mat = null;
                        try {
                            mat = Material.valueOf(blockName.toUpperCase());
                        } catch (Exception ex) {
                            // matchMaterial is the looser second attempt for names valueOf
                            // rejects.
                            mat = Material.matchMaterial(blockName);
                        }
                        if (mat != null) {
                            try {
                                Statistic stat = Statistic.MINE_BLOCK;
                                replacement = String.valueOf(player.getStatistic(stat, mat));
                            } catch (Exception ex) {
                                replacement = "0";
                            }
                        } else {
                            replacement = "0";
                        }
                    } else {
                        // Any other name is uppercased into a Statistic constant, e.g. "deaths"
                        // becomes DEATHS. An unknown name makes valueOf throw
                        // IllegalArgumentException, which is caught below as "0".
                        String enumName = statNameRaw.toUpperCase();
                        // Handle aliasing for TIME_PLAYED since Spigot uses PLAY_ONE_MINUTE
                        boolean isTimePlayed = enumName.equals("TIME_PLAYED") || enumName.equals("PLAY_ONE_MINUTE");
                        // Both spellings map to the same constant and both are rendered as a
                        // duration instead of a raw tick count.
                        if (isTimePlayed) enumName = "PLAY_ONE_MINUTE";
                        
                        Statistic stat = Statistic.valueOf(enumName);
                        // Only untyped statistics can be read without a qualifier. Entity, block
                        // and item statistics report "0" because no qualifier is parsed for them
                        // here.
                        if (stat.getType() == Statistic.Type.UNTYPED) {
                            int raw = player.getStatistic(stat);
                            if (isTimePlayed) {
                                replacement = formatPlayTime(raw);
                            } else {
                                replacement = String.valueOf(raw);
                            }
                        } else if (stat.getType() == Statistic.Type.ENTITY) {
                            // Not supported generically, return 0
                            replacement = "0";
                        } else if (stat.getType() == Statistic.Type.BLOCK || stat.getType() == Statistic.Type.ITEM) {
                            // not handled in basic case
                            replacement = "0";
                        } else {
                            int raw = player.getStatistic(stat);
                            if (isTimePlayed) {
                                replacement = formatPlayTime(raw);
                            } else {
                                replacement = String.valueOf(raw);
                            }
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    // Unknown statistic - return 0 quietly (no console spam)
                    replacement = "0";
                } catch (Exception ex) {
                    replacement = "0";
                }

                // quoteReplacement guards the replacement in the same way as in the datetime
                // resolver.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(sb);
            return sb.toString();
        } catch (Exception ignored) {}
        return text;
    }

    /**
     * Formats Minecraft ticks into a human readable play time string.
     * 20 ticks = 1 second
     */
    private String formatPlayTime(int ticks) {
        // Shows at most the two largest non-zero units, and seconds are always dropped. Worked
        // example: 190000 ticks is 9500 s, giving 2 h and (2300 / 60) = 38 m, so "2h 38m". With
        // days present, minutes are omitted, and anything under a minute reads "0m".
        long totalSeconds = ticks / 20;
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        
        if (days > 0) {
            if (hours > 0) return days + "d " + hours + "h";
            return days + "d";
        }
        if (hours > 0) {
            if (minutes > 0) return hours + "h " + minutes + "m";
            return hours + "h";
        }
        return minutes + "m";
    }

    private int getMaxHealth(Player player) {
        try {
            // Math.round yields a long, which is cast to int. If the call fails, the value 20 is
            // used instead.
            return (int) Math.round(player.getMaxHealth());
        } catch (Exception e) {
            return 20;
        }
    }
}
