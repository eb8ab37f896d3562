// Stand-in for the Paper API: a scoreboard's team: entries (player names), options, the prefix and suffix around them.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class Team {
    public enum Option { COLLISION_RULE, NAME_TAG_VISIBILITY }

    public enum OptionStatus { ALWAYS, NEVER }

    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();

    Team(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOption(Option option, OptionStatus status) {
        options.put(option, status);
    }

    public OptionStatus getOption(Option option) {
        return options.getOrDefault(option, OptionStatus.ALWAYS);
    }

    public Component prefix() {
        return prefix;
    }

    public void prefix(Component prefix) {
        this.prefix = prefix == null ? Component.empty() : prefix;
    }

    public Component suffix() {
        return suffix;
    }

    public void suffix(Component suffix) {
        this.suffix = suffix == null ? Component.empty() : suffix;
    }

    /** The prefix with § colour codes. */
    public String getPrefix() {
        return LegacyComponentSerializer.legacySection().serialize(prefix);
    }

    public void setPrefix(String prefix) {
        prefix(LegacyComponentSerializer.legacySection().deserialize(prefix));
    }

    public String getSuffix() {
        return LegacyComponentSerializer.legacySection().serialize(suffix);
    }

    public void setSuffix(String suffix) {
        suffix(LegacyComponentSerializer.legacySection().deserialize(suffix));
    }

    /** An entry is in one team of a scoreboard at most: it leaves the one it was in. */
    public void addEntry(String entry) {
        scoreboard.getTeams().forEach(team -> team.entries.remove(entry));
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public Set<String> getEntries() {
        return Set.copyOf(entries);
    }

    /**
     * The team's other methods still work after this in this stub, unlike Paper, where calls on an
     * unregistered team throw IllegalStateException.
     */
    public void unregister() {
        scoreboard.remove(this);
    }
}
