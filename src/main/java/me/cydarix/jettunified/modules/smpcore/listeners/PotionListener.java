/*
 * Blocks potion effects that are switched off in the "potionlimiter" module config, covering
 * drinking, splash potions, lingering potions, tipped arrows being shot and tipped arrows hitting
 * a player. loadSettings fills the shared blockedPotions set with string keys. Each event handler
 * turns the item's or arrow's base potion type into a key through POTION_TYPE_TO_KEY and cancels
 * the event when that key is in the set. It then tells the responsible player through
 * sendBlockedMessage, which looks up a readable name in KEY_TO_DISPLAY. Until loadSettings has
 * added at least one key, every handler returns at once and nothing is blocked.
 */
package me.cydarix.jettunified.modules.smpcore.listeners;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrowableProjectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.LingeringPotionSplashEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

public class PotionListener implements Listener {

    private final JettUnified plugin;
    private final SMPCoreModule module;
    /**
     * Holds the keys whose config value is true; loadSettings rebuilds it and every handler reads
     * it. Entries are plain strings, so a config key must equal a POTION_TYPE_TO_KEY value
     * exactly, including case, before it can ever block anything.
     */
    private final Set<String> blockedPotions = new HashSet<>();

    /**
     * Maps a base potion type to its config key, which here is always the constant's own name. A
     * type with no entry, or a null base type, gives a null key, and the handlers let that potion
     * through.
     */
    private static final Map<PotionType, String> POTION_TYPE_TO_KEY = new HashMap<>();
    /**
     * Uses the same keys as the values above, paired with labels for chat messages; the
     * LinkedHashMap keeps insertion order, so getPotionKeys lists them in the order written.
     */
    private static final Map<String, String> KEY_TO_DISPLAY = new LinkedHashMap<>();

    static {
        // Potion types -> keys
        POTION_TYPE_TO_KEY.put(PotionType.SWIFTNESS, "SWIFTNESS");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_SWIFTNESS, "LONG_SWIFTNESS");
        POTION_TYPE_TO_KEY.put(PotionType.STRONG_SWIFTNESS, "STRONG_SWIFTNESS");
        POTION_TYPE_TO_KEY.put(PotionType.SLOWNESS, "SLOWNESS");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_SLOWNESS, "LONG_SLOWNESS");
        POTION_TYPE_TO_KEY.put(PotionType.STRONG_SLOWNESS, "STRONG_SLOWNESS");
        POTION_TYPE_TO_KEY.put(PotionType.LEAPING, "LEAPING");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_LEAPING, "LONG_LEAPING");
        POTION_TYPE_TO_KEY.put(PotionType.STRONG_LEAPING, "STRONG_LEAPING");
        POTION_TYPE_TO_KEY.put(PotionType.HEALING, "HEALING");
        POTION_TYPE_TO_KEY.put(PotionType.STRONG_HEALING, "STRONG_HEALING");
        POTION_TYPE_TO_KEY.put(PotionType.HARMING, "HARMING");
        POTION_TYPE_TO_KEY.put(PotionType.STRONG_HARMING, "STRONG_HARMING");
        POTION_TYPE_TO_KEY.put(PotionType.POISON, "POISON");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_POISON, "LONG_POISON");
        POTION_TYPE_TO_KEY.put(PotionType.STRONG_POISON, "STRONG_POISON");
        POTION_TYPE_TO_KEY.put(PotionType.REGENERATION, "REGENERATION");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_REGENERATION, "LONG_REGENERATION");
        POTION_TYPE_TO_KEY.put(PotionType.STRONG_REGENERATION, "STRONG_REGENERATION");
        POTION_TYPE_TO_KEY.put(PotionType.STRENGTH, "STRENGTH");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_STRENGTH, "LONG_STRENGTH");
        POTION_TYPE_TO_KEY.put(PotionType.STRONG_STRENGTH, "STRONG_STRENGTH");
        POTION_TYPE_TO_KEY.put(PotionType.FIRE_RESISTANCE, "FIRE_RESISTANCE");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_FIRE_RESISTANCE, "LONG_FIRE_RESISTANCE");
        POTION_TYPE_TO_KEY.put(PotionType.WATER_BREATHING, "WATER_BREATHING");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_WATER_BREATHING, "LONG_WATER_BREATHING");
        POTION_TYPE_TO_KEY.put(PotionType.NIGHT_VISION, "NIGHT_VISION");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_NIGHT_VISION, "LONG_NIGHT_VISION");
        POTION_TYPE_TO_KEY.put(PotionType.INVISIBILITY, "INVISIBILITY");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_INVISIBILITY, "LONG_INVISIBILITY");
        POTION_TYPE_TO_KEY.put(PotionType.TURTLE_MASTER, "TURTLE_MASTER");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_TURTLE_MASTER, "LONG_TURTLE_MASTER");
        POTION_TYPE_TO_KEY.put(PotionType.STRONG_TURTLE_MASTER, "STRONG_TURTLE_MASTER");
        POTION_TYPE_TO_KEY.put(PotionType.SLOW_FALLING, "SLOW_FALLING");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_SLOW_FALLING, "LONG_SLOW_FALLING");
        POTION_TYPE_TO_KEY.put(PotionType.WEAKNESS, "WEAKNESS");
        POTION_TYPE_TO_KEY.put(PotionType.LONG_WEAKNESS, "LONG_WEAKNESS");
        POTION_TYPE_TO_KEY.put(PotionType.LUCK, "LUCK");
        POTION_TYPE_TO_KEY.put(PotionType.WIND_CHARGED, "WIND_CHARGED");
        POTION_TYPE_TO_KEY.put(PotionType.WEAVING, "WEAVING");
        POTION_TYPE_TO_KEY.put(PotionType.OOZING, "OOZING");
        POTION_TYPE_TO_KEY.put(PotionType.INFESTED, "INFESTED");

        // Keys -> display names
        KEY_TO_DISPLAY.put("SWIFTNESS", "Speed I");
        KEY_TO_DISPLAY.put("LONG_SWIFTNESS", "Speed I (Long)");
        KEY_TO_DISPLAY.put("STRONG_SWIFTNESS", "Speed II");
        KEY_TO_DISPLAY.put("SLOWNESS", "Slowness I");
        KEY_TO_DISPLAY.put("LONG_SLOWNESS", "Slowness I (Long)");
        KEY_TO_DISPLAY.put("STRONG_SLOWNESS", "Slowness II");
        KEY_TO_DISPLAY.put("LEAPING", "Jump Boost I");
        KEY_TO_DISPLAY.put("LONG_LEAPING", "Jump Boost I (Long)");
        KEY_TO_DISPLAY.put("STRONG_LEAPING", "Jump Boost II");
        KEY_TO_DISPLAY.put("HEALING", "Healing I");
        KEY_TO_DISPLAY.put("STRONG_HEALING", "Healing II");
        KEY_TO_DISPLAY.put("HARMING", "Harming I");
        KEY_TO_DISPLAY.put("STRONG_HARMING", "Harming II");
        KEY_TO_DISPLAY.put("POISON", "Poison I");
        KEY_TO_DISPLAY.put("LONG_POISON", "Poison I (Long)");
        KEY_TO_DISPLAY.put("STRONG_POISON", "Poison II");
        KEY_TO_DISPLAY.put("REGENERATION", "Regeneration I");
        KEY_TO_DISPLAY.put("LONG_REGENERATION", "Regeneration I (Long)");
        KEY_TO_DISPLAY.put("STRONG_REGENERATION", "Regeneration II");
        KEY_TO_DISPLAY.put("STRENGTH", "Strength I");
        KEY_TO_DISPLAY.put("LONG_STRENGTH", "Strength I (Long)");
        KEY_TO_DISPLAY.put("STRONG_STRENGTH", "Strength II");
        KEY_TO_DISPLAY.put("FIRE_RESISTANCE", "Fire Resistance");
        KEY_TO_DISPLAY.put("LONG_FIRE_RESISTANCE", "Fire Resistance (Long)");
        KEY_TO_DISPLAY.put("WATER_BREATHING", "Water Breathing");
        KEY_TO_DISPLAY.put("LONG_WATER_BREATHING", "Water Breathing (Long)");
        KEY_TO_DISPLAY.put("NIGHT_VISION", "Night Vision");
        KEY_TO_DISPLAY.put("LONG_NIGHT_VISION", "Night Vision (Long)");
        KEY_TO_DISPLAY.put("INVISIBILITY", "Invisibility");
        KEY_TO_DISPLAY.put("LONG_INVISIBILITY", "Invisibility (Long)");
        KEY_TO_DISPLAY.put("TURTLE_MASTER", "Turtle Master I");
        KEY_TO_DISPLAY.put("LONG_TURTLE_MASTER", "Turtle Master I (Long)");
        KEY_TO_DISPLAY.put("STRONG_TURTLE_MASTER", "Turtle Master II");
        KEY_TO_DISPLAY.put("SLOW_FALLING", "Slow Falling");
        KEY_TO_DISPLAY.put("LONG_SLOW_FALLING", "Slow Falling (Long)");
        KEY_TO_DISPLAY.put("WEAKNESS", "Weakness");
        KEY_TO_DISPLAY.put("LONG_WEAKNESS", "Weakness (Long)");
        KEY_TO_DISPLAY.put("LUCK", "Luck");
        KEY_TO_DISPLAY.put("WIND_CHARGED", "Wind Charged");
        KEY_TO_DISPLAY.put("WEAVING", "Weaving");
        KEY_TO_DISPLAY.put("OOZING", "Oozing");
        KEY_TO_DISPLAY.put("INFESTED", "Infested");
    }

    /** The keys read under disabled-potions, in the order above, each with its display name. */
    public static Map<String, String> getPotionKeys() {
        // Callers get a read-only view, so they cannot change the shared static map.
        return Collections.unmodifiableMap(KEY_TO_DISPLAY);
    }

    public PotionListener(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    /**
     * Clears the set first, so a potion that was switched off or removed from the config stops
     * being blocked after a reload. If the module config is missing, the set stays empty and no
     * handler blocks anything.
     */
    public void loadSettings() {
        blockedPotions.clear();
        YamlConfiguration config = module.getFeatureManager().getModuleConfig("potionlimiter");
        if (config == null) return;
        if (config.isConfigurationSection("disabled-potions")) {
            // getKeys(false) reads only the direct children of disabled-potions. For example,
            // {STRONG_SWIFTNESS: true, POISON: false} adds only STRONG_SWIFTNESS, and a
            // non-boolean value reads as the default false.
            for (String key : config.getConfigurationSection("disabled-potions").getKeys(false)) {
                if (config.getBoolean("disabled-potions." + key, false)) {
                    blockedPotions.add(key);
                }
            }
        }
    }

    // When player drinks a potion — cancel it before it completes
    @EventHandler
    public void onConsume(PlayerItemConsumeEvent event) {
        // Returns early when nothing is blocked, which skips the item meta lookups on every
        // consume event.
        if (blockedPotions.isEmpty()) return;
        ItemStack item = event.getItem();
        // Only drinkable potion bottles are checked; other consumables such as food also fire this
        // event and pass straight through.
        if (item.getType() != Material.POTION) return;
        if (!(item.getItemMeta() instanceof PotionMeta meta)) return;

        Player player = event.getPlayer();
        PotionType potionType = meta.getBasePotionType();
        String key = POTION_TYPE_TO_KEY.get(potionType);
        // Unmapped base types and a null base type end here, and the potion is drunk as usual.
        if (key == null) return;

        if (blockedPotions.contains(key)) {
            // Cancelling the consume event stops the drink from completing, so the effect is not
            // applied.
            event.setCancelled(true);
            sendBlockedMessage(player, key);
        }
    }

    // When a splash potion splashes
    @EventHandler
    public void onPotionSplash(PotionSplashEvent event) {
        if (blockedPotions.isEmpty()) return;
        ItemStack item = event.getEntity().getItem();
        // A splash entity without an item cannot be classified, so it is allowed.
        if (item == null) return;
        if (!(item.getItemMeta() instanceof PotionMeta meta)) return;

        PotionType potionType = meta.getBasePotionType();
        String key = POTION_TYPE_TO_KEY.get(potionType);
        if (key == null) return;

        if (blockedPotions.contains(key)) {
            // Cancelling stops the splash from applying its effects to every entity in range. Only
            // a player thrower is told; other sources are blocked silently.
            event.setCancelled(true);
            // Notify the shooter
            ThrowableProjectile projectile = event.getEntity();
            sendShooterMessage(projectile, key);
        }
    }

    // When a lingering potion splashes
    @EventHandler
    public void onLingeringPotion(LingeringPotionSplashEvent event) {
        if (blockedPotions.isEmpty()) return;
        // The projectile is kept because it serves both to read the potion and to find the thrower
        // for the message.
        ThrowableProjectile projectile = event.getEntity();
        ItemStack item = projectile.getItem();
        if (item == null) return;
        if (!(item.getItemMeta() instanceof PotionMeta meta)) return;

        PotionType potionType = meta.getBasePotionType();
        String key = POTION_TYPE_TO_KEY.get(potionType);
        if (key == null) return;

        if (blockedPotions.contains(key)) {
            // Cancelling the lingering splash stops the effect cloud for a blocked type.
            event.setCancelled(true);
            sendShooterMessage(projectile, key);
        }
    }

    // Check tipped arrows when shot — cancel them so they never leave the bow
    @EventHandler
    public void onShootTippedArrow(EntityShootBowEvent event) {
        if (blockedPotions.isEmpty()) return;
        // Any non-arrow projectile is skipped. A plain arrow has no base potion type, so its
        // lookup gives null and the handler returns below.
        if (!(event.getProjectile() instanceof Arrow arrow)) return;

        PotionType potionType = arrow.getBasePotionType();
        String key = POTION_TYPE_TO_KEY.get(potionType);
        if (key == null) return;

        if (blockedPotions.contains(key)) {
            // Cancelling keeps the arrow from being launched. Non-player shooters are blocked
            // without any message because there is no one to tell.
            event.setCancelled(true);
            if (event.getEntity() instanceof Player player) {
                sendBlockedMessage(player, key);
            }
        }
    }

    // Also catch tipped arrows that hit a player
    @EventHandler
    public void onTippedArrowHit(EntityDamageByEntityEvent event) {
        if (blockedPotions.isEmpty()) return;
        if (!(event.getDamager() instanceof Arrow arrow)) return;
        // Only players are protected here, so a blocked tipped arrow still hits other entities.
        if (!(event.getEntity() instanceof Player player)) return;

        PotionType potionType = arrow.getBasePotionType();
        String key = POTION_TYPE_TO_KEY.get(potionType);
        if (key == null) return;

        if (blockedPotions.contains(key)) {
            // Cancelling drops the whole hit, the arrow's damage included as well as its effect.
            // The message goes to the player who was hit, not to the shooter.
            event.setCancelled(true);
            sendBlockedMessage(player, key);
        }
    }

    private void sendBlockedMessage(Player player, String key) {
        // Falls back to the raw key when it has no label, so a message is still built.
        String displayName = KEY_TO_DISPLAY.getOrDefault(key, key);
        String msg = module.getMessages().getString("gui.potion-blocked");
        // A missing or empty configured message falls back to the built-in MiniMessage template.
        if (msg == null || msg.isEmpty()) {
            msg = "<red>✖ <white><potion> is blocked from use!</white></red>";
        }
        // The placeholder is filled in before parsing, so the label becomes part of the
        // MiniMessage text. For example, STRONG_SWIFTNESS gives "Speed II is blocked from use!"
        // inside the red and white tags.
        msg = msg.replace("<potion>", displayName);
        sendMessage(player, msg);
    }

    /**
     * Thrown potions can come from non-player sources, so only a player shooter gets the message.
     */
    private void sendShooterMessage(ThrowableProjectile projectile, String key) {
        if (projectile.getShooter() instanceof Player player) {
            sendBlockedMessage(player, key);
        }
    }

    private void sendMessage(Player player, String msg) {
        try {
            // Any text that contains both angle brackets is parsed as MiniMessage; all other text
            // is sent as a plain string.
            if (msg.contains("<") && msg.contains(">")) {
                player.sendMessage(MiniMessage.miniMessage().deserialize(msg));
            } else {
                player.sendMessage(msg.replace("§", "§"));
            }
        } catch (Exception e) {
            player.sendMessage(msg.replace("§", "§"));
        }
    }
}
