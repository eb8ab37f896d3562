/*
 * Holds one team's id, name and owner plus insertion-ordered sets of members, invited players and
 * allies. Every other field gets a fixed value when the object is built and has no setter.
 */
package me.cydarix.jettunified.modules.teams;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

public class TeamData {
    private final String uuid;
    private final String name;
    private final UUID owner;
    /**
     * The getters return these sets themselves, so callers add or remove entries on the team
     * directly; a duplicate add leaves the set unchanged.
     */
    private final Set<UUID> members = new LinkedHashSet<>();
    private final Set<UUID> invitedPlayers = new LinkedHashSet<>();
    private final Set<String> allies = new LinkedHashSet<>();
    private final String color = "white";
    private final Location home = null;
    /**
     * Taken from the clock when the object is built.
     */
    private final long createdAt = System.currentTimeMillis();
    private final int level = 1;
    private final int xp = 0;
    private final double bank = 0.0;

    public TeamData(String uuid, String name, UUID owner) {
        this.uuid = uuid;
        this.name = name;
        this.owner = owner;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Set<UUID> getMembers() {
        return members;
    }

    public Set<UUID> getInvitedPlayers() {
        return invitedPlayers;
    }

    public Set<String> getAllies() {
        return allies;
    }

    public String getColor() {
        return color;
    }

    public Location getHome() {
        return home;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getLevel() {
        return level;
    }

    public int getXp() {
        return xp;
    }

    public double getBank() {
        return bank;
    }
}
