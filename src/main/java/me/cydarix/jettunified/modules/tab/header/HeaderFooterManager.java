/*
 * Chooses one header/footer design per player from the "header-footer" config and shows it in that
 * player's tab list. load builds an insertion-ordered map of designs. update picks a design
 * through ConditionManager, joins its lines, resolves placeholders with PlaceholderResolver, and
 * sends the text only when it differs from what that player was last sent. The per-player caches
 * link update and clear: clear drops a player's entries so the next update sends again. update
 * does nothing until load has found an enabled section with designs.
 */
package me.cydarix.jettunified.modules.tab.header;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.tab.condition.ConditionManager;
import me.cydarix.jettunified.modules.tab.placeholder.PlaceholderResolver;
import me.cydarix.jettunified.modules.tab.util.TextUtil;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages tab header/footer with multiple stacked designs and conditional display.
 *
 * Sends via sendPlayerListHeaderAndFooter(Component, Component), falling back to
 * sendPlayerListHeader(Component) + sendPlayerListFooter(Component) if that fails.
 */
public class HeaderFooterManager {

    private final JettUnified plugin;
    private final PlaceholderResolver placeholders;
    private final ConditionManager conditions;

    /**
     * load turns this off when the section or its designs subsection is missing.
     */
    private boolean enabled = true;

    // Ordered map of design-name → Design
    private final Map<String, Design> designs = new LinkedHashMap<>();
    /**
     * After load this holds either the configured name or the lowercase key of the first design.
     */
    private String defaultDesign = "default";

    // Last-sent cache to avoid spamming identical headers
    private final Map<UUID, String> lastHeader = new HashMap<>();
    private final Map<UUID, String> lastFooter = new HashMap<>();

    private record Design(
        String name,
        List<String> header,
        List<String> footer,
        String condition
    ) {}

    public HeaderFooterManager(JettUnified plugin, PlaceholderResolver placeholders,
                               ConditionManager conditions) {
        this.plugin = plugin;
        this.placeholders = placeholders;
        this.conditions = conditions;
    }

    public void load(YamlConfiguration config) {
        designs.clear();
        // Resetting the caches makes a reload resend every player's header and footer, even when
        // the text is unchanged.
        lastHeader.clear();
        lastFooter.clear();

        ConfigurationSection sec = config.getConfigurationSection("header-footer");
        if (sec == null) {
            enabled = false;
            return;
        }

        // An explicit enabled: false disables the feature even when designs are present.
        enabled = sec.getBoolean("enabled", true);

        ConfigurationSection designsSec = sec.getConfigurationSection("designs");
        if (designsSec == null) {
            enabled = false;
            return;
        }

        for (String key : designsSec.getKeys(false)) {
            ConfigurationSection d = designsSec.getConfigurationSection(key);
            if (d == null) continue;

            List<String> header = d.getStringList("header");
            List<String> footer = d.getStringList("footer");
            // A missing or blank condition marks the design as an unconditional fallback in
            // selectDesign.
            String condition = d.getString("display-condition", null);

            // Fallback for single-line strings
            if (header.isEmpty() && d.contains("header") && d.isString("header")) {
                // getStringList gives an empty list for a plain string value, so a one-line header
                // written as a string is wrapped here.
                header = List.of(d.getString("header"));
            }
            if (footer.isEmpty() && d.contains("footer") && d.isString("footer")) {
                footer = List.of(d.getString("footer"));
            }

            // The lowercase key makes lookups ignore case; the original key is kept in the record.
            designs.put(key.toLowerCase(), new Design(key, header, footer, condition));
        }

        defaultDesign = sec.getString("default-design", "default");
        // An unknown default name falls back to the first design in config order; with no designs
        // the name stays as configured.
        if (!designs.containsKey(defaultDesign.toLowerCase()) && !designs.isEmpty()) {
            defaultDesign = designs.keySet().iterator().next();
        }
    }

    /**
     * Updates the header/footer for a single player.
     */
    public void update(Player player) {
        if (!enabled || designs.isEmpty()) return;

        Design design = selectDesign(player);
        if (design == null) return;

        // Lines are joined with newlines, so a two-line header list becomes one multi-line
        // component.
        String headerRaw = String.join("\n", design.header);
        String footerRaw = String.join("\n", design.footer);
        String headerResolved = placeholders.resolve(player, headerRaw);
        String footerResolved = placeholders.resolve(player, footerRaw);

        // Skip if nothing changed
        String lastH = lastHeader.get(player.getUniqueId());
        String lastF = lastFooter.get(player.getUniqueId());
        // A missing cache entry is null and never equals a resolved string, so a player's first
        // update always sends.
        if (headerResolved.equals(lastH) && footerResolved.equals(lastF)) return;
        lastHeader.put(player.getUniqueId(), headerResolved);
        lastFooter.put(player.getUniqueId(), footerResolved);

        try {
            player.sendPlayerListHeaderAndFooter(
                TextUtil.deserialize(headerResolved),
                TextUtil.deserialize(footerResolved)
            );
        } catch (Exception e) {
            // Fallback: send header and footer separately
            player.sendPlayerListHeader(TextUtil.deserialize(headerResolved));
            player.sendPlayerListFooter(TextUtil.deserialize(footerResolved));
        }
    }

    /**
     * Updates header/footer for all online players.
     */
    public void updateAll() {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            update(p);
        }
    }

    /**
     * Clears header/footer for a player (sends empty components).
     */
    public void clear(Player player) {
        // Dropping the cache entries first makes the next update resend, even if its text matches
        // what was shown before clearing.
        lastHeader.remove(player.getUniqueId());
        lastFooter.remove(player.getUniqueId());
        try {
            player.sendPlayerListHeaderAndFooter(
                TextUtil.deserialize(""), TextUtil.deserialize(""));
        } catch (Exception e) { }
    }

    /**
     * Clears header/footer for all online players.
     */
    public void clearAll() {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            clear(p);
        }
        // Also drops cache entries left by players who are no longer online.
        lastHeader.clear();
        lastFooter.clear();
    }

    /**
     * If every design has a condition and none matches, defaultDesign is looked up, and that can
     * itself be a conditional design; null is returned only when that name is not a key.
     */
    private Design selectDesign(Player player) {
        // 1. Try designs with a condition first (in order)
        for (Design d : designs.values()) {
            if (d.condition != null && d.condition.isBlank()) continue;
            if (d.condition != null && !d.condition.isBlank()) {
                // Conditional designs are tried in config order and the first accepted one wins,
                // so a "staff" design listed before "vip" is chosen for a player who matches both.
                if (conditions.evaluate(player, d.condition)) {
                    return d;
                }
            }
        }
        // 2. Then try designs without a condition (unconditional fallback)
        for (Design d : designs.values()) {
            // The first design without a condition, in config order, serves as the unconditional
            // fallback.
            if (d.condition == null || d.condition.isBlank()) {
                return d;
            }
        }
        // 3. Finally try the explicit default
        return designs.get(defaultDesign.toLowerCase());
    }

    public boolean isEnabled() {
        return enabled;
    }
}
