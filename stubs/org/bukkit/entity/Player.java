// Stand-in for the Paper API: an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void setPlayerListName(String name);

    /** Sets the tab-list name; null shows the player's own name again. */
    void playerListName(Component name);

    /** The tab-list name with § colour codes. */
    String getPlayerListName();

    /** Shows the texts above and below the tab list. */
    void sendPlayerListHeaderAndFooter(Component header, Component footer);

    void sendPlayerListHeader(Component header);

    void sendPlayerListFooter(Component footer);

    /** The scoreboard the player is shown: the server's main one until a plugin sets another. */
    org.bukkit.scoreboard.Scoreboard getScoreboard();

    void setScoreboard(org.bukkit.scoreboard.Scoreboard scoreboard);

    void updateCommands();

    /** Shows a title and subtitle (§ colour codes) in the middle of the screen. */
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    boolean isSneaking();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean getAllowFlight();

    void setAllowFlight(boolean allowFlight);

    boolean isFlying();

    void setFlying(boolean flying);

    /** From -1 to 1: 0.2 is the vanilla walking speed, 0.1 the vanilla flying speed. */
    void setWalkSpeed(float speed);

    void setFlySpeed(float speed);

    void setInvulnerable(boolean invulnerable);

    /** How long the player still burns, in ticks; 0 puts the fire out. */
    void setFireTicks(int ticks);

    void setFoodLevel(int level);

    void setSaturation(float saturation);

    /** The player's own clock, ahead of the world's (relative) or fixed; reset follows the world's again. */
    void setPlayerTime(long time, boolean relative);

    void resetPlayerTime();

    void setCollidable(boolean collidable);

    void setSleepingIgnored(boolean ignored);

    boolean addPotionEffect(PotionEffect effect);

    boolean hasPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);

    void setMetadata(String key, FixedMetadataValue value);

    void removeMetadata(String key, Plugin plugin);

    /** This player stops seeing the other (as long as any plugin hides them). */
    void hidePlayer(Plugin plugin, Player other);

    void showPlayer(Plugin plugin, Player other);

    boolean canSee(Player other);

    double getHealth();

    double getMaxHealth();

    /** Sets the health, from 0 to 20; at 0 the player dies. */
    void setHealth(double health);

    void damage(double amount);

    /** Damage dealt by the source; a player who deals it becomes the killer. */
    void damage(double amount, Entity source);

    /** The last player who damaged this one, or null. */
    Player getKiller();

    /** Where the player's eyes are, looking where the player looks. */
    Location getEyeLocation();

    /** The first solid block in the player's line of sight within so many blocks, or null. */
    Block getTargetBlockExact(int maxDistance);

    /** Shoots a projectile of that kind from the player's eyes with that velocity. */
    <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity);

    /** Moves the player there; true when it did. */
    boolean teleport(Location location);

    /** Moves the player there for that cause; true when it did. */
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    /** Where the player's bed lets them respawn, or null. */
    Location getBedSpawnLocation();

    /** The address the player joined from. */
    InetSocketAddress getAddress();

    /** Shows the player the reason, and they leave. */
    void kick(Component reason);

    /** Runs a command line (without its "/") as the player. */
    boolean performCommand(String command);

    void setOp(boolean op);

    boolean isGliding();

    void setGliding(boolean gliding);

    /** Sends the player's inventory to the client again. */
    void updateInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
                       double extra);

    /** The name shown in chat; the player's own name until a plugin sets one. */
    Component displayName();

    /** Sets the name shown in chat; null shows the player's own name again. */
    void displayName(Component name);

    /** The name shown in chat with § colour codes. */
    String getDisplayName();

    /** The progress to the next level, from 0 to 1. */
    float getExp();

    int getLevel();

    /** The round trip to the client, in ms. */
    int getPing();
}
