/*
 * Holds one player's settings saved at vanish time for later restoring; VanishManager keeps one
 * per UUID, vanish writes the prior game mode and flight permission, and unvanish reads them back.
 */
package me.cydarix.jettunified.modules.vanish;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;

/**
 * Represents the vanish state of a player.
 */
public class VanishState {

    private final UUID playerUuid;
    /**
     * Null until set; unvanish restores the game mode only when this is non-null, then resets it
     * to null.
     */
    private GameMode previousGameMode;
    /**
     * Stays false unless vanish sets it, which happens only outside spectator mode; unvanish
     * passes it to setAllowFlight.
     */
    private boolean previousAllowFlight;
    private Location lastOpenedContainer;
    private boolean scoreboardVisible;

    public VanishState(UUID playerUuid) {
        this.playerUuid = playerUuid;
    }

    public UUID getPlayerUuid() { return playerUuid; }

    public GameMode getPreviousGameMode() { return previousGameMode; }
    public void setPreviousGameMode(GameMode previousGameMode) { this.previousGameMode = previousGameMode; }

    public boolean isPreviousAllowFlight() { return previousAllowFlight; }
    public void setPreviousAllowFlight(boolean previousAllowFlight) { this.previousAllowFlight = previousAllowFlight; }

    public Location getLastOpenedContainer() { return lastOpenedContainer; }
    public void setLastOpenedContainer(Location lastOpenedContainer) { this.lastOpenedContainer = lastOpenedContainer; }
    public void clearLastOpenedContainer() { this.lastOpenedContainer = null; }

    public boolean isScoreboardVisible() { return scoreboardVisible; }
    public void setScoreboardVisible(boolean scoreboardVisible) { this.scoreboardVisible = scoreboardVisible; }
}
