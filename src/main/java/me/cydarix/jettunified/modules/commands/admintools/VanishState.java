package me.cydarix.jettunified.modules.commands.admintools;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;

/**
 * Holds per-player vanish state:
 * silent container tracking and previous gamemode.
 */
public class VanishState {

    private final UUID playerUuid;

    // Previous gamemode before vanishing
    private GameMode previousGameMode;

    // Last opened container location (silent block interaction)
    private Location lastOpenedContainer;

    // Timestamp of last silent container open
    private long lastOpenedAt;

    public VanishState(UUID playerUuid) {
        this.playerUuid = playerUuid;
    }

    public UUID getPlayerUuid() { return playerUuid; }

    public GameMode getPreviousGameMode() { return previousGameMode; }
    public void setPreviousGameMode(GameMode previousGameMode) { this.previousGameMode = previousGameMode; }

    public Location getLastOpenedContainer() { return lastOpenedContainer; }
    /**
     * Also stamps lastOpenedAt with the current wall-clock time in milliseconds, so location and
     * timestamp always change together.
     */
    public void setLastOpenedContainer(Location lastOpenedContainer) {
        this.lastOpenedContainer = lastOpenedContainer;
        this.lastOpenedAt = System.currentTimeMillis();
    }
    /**
     * After clearing, lastOpenedAt is 0, which means no container is recorded.
     */
    public void clearLastOpenedContainer() {
        this.lastOpenedContainer = null;
        this.lastOpenedAt = 0;
    }

    public long getLastOpenedAt() { return lastOpenedAt; }
}
