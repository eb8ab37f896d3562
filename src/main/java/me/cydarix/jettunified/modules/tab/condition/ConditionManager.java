/*
 * Maps condition names from a conditions config section to expression strings and evaluates them
 * for a player. check turns a name into its stored expression, or treats the name itself as an
 * expression. evaluate performs one more name lookup and then tests, in fixed order, a permission:
 * prefix, a world: prefix, an == or != comparison, or a bare placeholder. A null, blank or
 * unrecognised expression passes.
 */
package me.cydarix.jettunified.modules.tab.condition;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class ConditionManager {

    private final Map<String, String> conditions = new HashMap<>();

    public void load(YamlConfiguration config) {
        // Reloading replaces every entry, so conditions removed from the config stop existing.
        conditions.clear();
        ConfigurationSection sec = config.getConfigurationSection("conditions");
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            String value = sec.getString(key);
            if (value != null) {
                conditions.put(key, value);
            }
        }
    }

    public boolean check(Player player, String conditionName) {
        // A null, empty or literal "null" name means no condition, so check passes.
        if (conditionName == null || conditionName.isEmpty() || conditionName.equalsIgnoreCase("null")) {
            return true;
        }

        String expr = conditions.get(conditionName);
        if (expr == null) {
            expr = conditionName;
        }

        return evaluate(player, expr);
    }

    public boolean evaluate(Player player, String expression) {
        if (expression == null || expression.isBlank()) return true;
        // The trimmed text is looked up as a condition name once; an expression taken from the map
        // is not looked up again.
        expression = conditions.getOrDefault(expression.trim(), expression.trim());

        if (expression.startsWith("permission:")) {
            String perm = expression.substring("permission:".length());
            return player.hasPermission(perm);
        }

        if (expression.startsWith("world:")) {
            String w = expression.substring("world:".length());
            return player.getWorld().getName().equalsIgnoreCase(w);
        }

        // == is tested before !=, so an expression holding both splits at ==. Quotes are stripped
        // from the right side, e.g. %world% == 'world_nether' compares the player's world name
        // with world_nether, ignoring case.
        if (expression.contains("==")) {
            String[] parts = expression.split("==", 2);
            String left = resolveSimplePlaceholder(player, parts[0].trim());
            String right = parts[1].trim().replace("\"", "").replace("'", "");
            return left.equalsIgnoreCase(right);
        }

        if (expression.contains("!=")) {
            String[] parts = expression.split("!=", 2);
            String left = resolveSimplePlaceholder(player, parts[0].trim());
            String right = parts[1].trim().replace("\"", "").replace("'", "");
            return !left.equalsIgnoreCase(right);
        }

        // A bare placeholder is true only when it resolves to something other than itself; only
        // %world%, %player% and %ping% resolve here, so any other placeholder evaluates false.
        if (expression.startsWith("%") && expression.endsWith("%")) {
            String val = resolveSimplePlaceholder(player, expression);
            return !val.isEmpty() && !val.equals(expression);
        }

        return true;
    }

    /**
     * Unknown placeholders are returned trimmed but otherwise unchanged, which the callers above
     * rely on to spot failed resolution.
     */
    private String resolveSimplePlaceholder(Player player, String placeholder) {
        placeholder = placeholder.trim();
        if (placeholder.equalsIgnoreCase("%world%")) return player.getWorld().getName();
        if (placeholder.equalsIgnoreCase("%player%")) return player.getName();
        if (placeholder.equalsIgnoreCase("%ping%")) return String.valueOf(player.getPing());
        return placeholder;
    }
}
