// Stand-in for the Paper API: an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void setPlayerListName(String name);

    /** The name shown in chat; the player's own name until a plugin sets one. */
    Component displayName();

    /** Sets the name shown in chat; null shows the player's own name again. */
    void displayName(Component name);

    void setInvulnerable(boolean invulnerable);

    void setFoodLevel(int level);

    void setSaturation(float saturation);

    double getMaxHealth();

    int getLevel();

    /** The round trip to the client, in ms. */
    int getPing();

    /** The time of day this player sees, ahead of (relative) or instead of the world's. */
    void setPlayerTime(long time, boolean relative);

    void resetPlayerTime();

    Location getEyeLocation();

    /** Shoots a projectile of that kind from the eyes, at that velocity. */
    <T extends Projectile> T launchProjectile(Class<? extends T> projectile, org.bukkit.util.Vector velocity);

    /** Sets the tab-list name; null shows the player's own name again. */
    void playerListName(Component name);

    void updateCommands();

    boolean isSneaking();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean getAllowFlight();

    void setAllowFlight(boolean allowFlight);

    void setFlying(boolean flying);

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

    /** Sets the health, from 0 to 20; at 0 the player dies. */
    void setHealth(double health);

    void damage(double amount);

    /** Damage dealt by the source; a player who deals it becomes the killer. */
    void damage(double amount, Entity source);

    /** The last player who damaged this one, or null. */
    Player getKiller();

    /** Moves the player there; true when it did. */
    boolean teleport(Location location);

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
}
