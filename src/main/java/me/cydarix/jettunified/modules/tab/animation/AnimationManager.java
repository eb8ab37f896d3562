/*
 * Loads named animations from animations.yml in a module directory and substitutes
 * %animation:name% placeholders in text with each animation's current frame. Keys are stored
 * lower-cased in a concurrent map, so lookups ignore case. load must run before replacements find
 * anything. reload just repeats load, which discards earlier animations together with their frame
 * positions.
 */
package me.cydarix.jettunified.modules.tab.animation;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class AnimationManager {

    private final JettUnified plugin;
    private final Map<String, Animation> animations = new ConcurrentHashMap<>();
    private File file;
    private YamlConfiguration config;

    public AnimationManager(JettUnified plugin) {
        this.plugin = plugin;
    }

    public void load(File moduleDir) {
        animations.clear();
        file = new File(moduleDir, "animations.yml");
        if (!file.exists()) {
            // Copies the bundled default out of the plugin jar when the file is absent, so the
            // first start has animations to read.
            plugin.saveResource("modules/tab/animations.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(file);

        for (String key : config.getKeys(false)) {
            ConfigurationSection sec = config.getConfigurationSection(key);
            if (sec == null) continue;

            // Sections without change-interval get 100 ms, and Animation raises anything below 20
            // to 20.
            int interval = sec.getInt("change-interval", 100);
            List<String> texts = sec.getStringList("texts");
            // A texts list takes precedence; a single text string is used only when that list is
            // empty, and a section with neither is skipped without error.
            if (texts.isEmpty()) {
                String single = sec.getString("text");
                if (single != null) {
                    texts = List.of(single);
                }
            }
            if (texts.isEmpty()) continue;

            // Stored under the lower-cased key while the Animation keeps the key as written.
            animations.put(key.toLowerCase(), new Animation(key, interval, texts));
        }
        plugin.getLogger().info("[TAB] Loaded " + animations.size() + " animations.");
    }

    public void reload(File moduleDir) {
        load(moduleDir);
    }

    public String replaceAnimations(String input) {
        // Cheap early exit: text with no animation marker is returned as the same instance.
        if (input == null || !input.contains("%animation:")) return input;

        String result = input;
        for (Map.Entry<String, Animation> entry : animations.entrySet()) {
            String placeholder = "%animation:" + entry.getKey() + "%";
            // Matching ignores case, so %ANIMATION:Rainbow% resolves the animation stored as
            // rainbow; the frame is quoted so $ or backslashes in it are inserted literally.
            if (result.toLowerCase().contains(placeholder.toLowerCase())) {
                String frame = entry.getValue().getCurrentFrame();
                result = result.replaceAll("(?i)" + Pattern.quote(placeholder), Matcher.quoteReplacement(frame));
            }
            String originalPlaceholder = "%animation:" + entry.getValue().getName() + "%";
            if (!originalPlaceholder.equalsIgnoreCase(placeholder) && result.contains(originalPlaceholder)) {
                result = result.replace(originalPlaceholder, entry.getValue().getCurrentFrame());
            }
        }
        return result;
    }

    public String getCurrentFrame(String name) {
        if (name == null) return "";
        Animation anim = animations.get(name.toLowerCase());
        // An unknown name comes back as its placeholder text, so it stays visible instead of
        // vanishing; a null name yields an empty string.
        if (anim == null) return "%animation:" + name + "%";
        return anim.getCurrentFrame();
    }

    public Map<String, Animation> getAnimations() {
        // Callers get an immutable snapshot and cannot add or remove animations through it.
        return Map.copyOf(animations);
    }

    public boolean hasAnimation(String name) {
        // The name must be non-null and is lower-cased to match the stored keys.
        return animations.containsKey(name.toLowerCase());
    }
}
