/*
 * Searches for a random standing spot in a ring around the player and teleports them there through
 * a TeleportManager countdown. /rtp drops any earlier search or countdown and applies a cooldown
 * that a bypass permission skips, then calls attemptRtp. Each failed attempt schedules the next
 * one a tick later and records that task in pendingRetries, until a spot is found or maxAttempts
 * is passed. A found spot is checked against world rules when the countdown starts and again on
 * arrival. The quit listener and onDisable clear cooldowns and cancel retry tasks.
 */
package me.cydarix.jettunified.modules.rtp;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.BaseModule;
import me.cydarix.jettunified.modules.smpcore.WorldRulesGuard;
import me.cydarix.jettunified.utils.TeleportManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

public class RTPModule extends BaseModule {
    private final RTPCommand rtpCommand;

    private final TeleportManager teleportManager;
    private final Listener quitListener = new Listener() {
        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            UUID uuid = event.getPlayer().getUniqueId();
            cooldowns.remove(uuid);
            // Removing and cancelling the retry stops a departed player's search. attemptRtp would
            // also end it at the next tick through its isOnline check.
            BukkitTask task = pendingRetries.remove(uuid);
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
        }
    };

    private int teleportDelaySeconds = 0;
    private boolean teleportCancelOnMove = true;
    private int cooldownSeconds = 0;
    private int maxAttempts = 50;
    /**
     * Ring bounds in blocks, measured from the player's block position at each attempt.
     */
    private int radiusMin = 500;
    private int radiusMax = 5000;
    private boolean avoidWater = true;
    private boolean avoidLava = true;
    private boolean avoidLeaves = true;
    private boolean effectsSound = true;
    private boolean effectsParticles = true;

    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Holds at most one task per player: each retry replaces the entry for the task that just ran.
     */
    private final Map<UUID, BukkitTask> pendingRetries = new ConcurrentHashMap<>();

    public RTPModule(JettUnified plugin) {
        super(plugin, "rtp", false);
        setDisplayName("RTP");
        setDescription("Random teleport to unknown terrain.");
        setCommands(Collections.singletonList("/rtp"));
        setIcon(Material.GRASS_BLOCK);
        setPermission("jettunified.rtp");
        setConfigPath("modules.rtp");
        this.rtpCommand = new RTPCommand(plugin, this);
        this.teleportManager = new TeleportManager(plugin);
    }

    @Override
    protected void onEnable() {
        loadSettings();
        plugin.getCommandManager().registerCommand("rtp", rtpCommand, "jettunified.rtp");
        teleportManager.register();
        plugin.getServer().getPluginManager().registerEvents(quitListener, plugin);
    }

    @Override
    protected void onDisable() {
        // Cancel pending retries
        pendingRetries.values().forEach(BukkitTask::cancel);
        // Clearing after cancelling ensures no cancelled task is left mapped to a player.
        pendingRetries.clear();
        teleportManager.cancelAllTeleports();
        teleportManager.unregister();
        HandlerList.unregisterAll(quitListener);
        plugin.getCommandManager().unregisterCommand("rtp");
        cooldowns.clear();
    }

    @Override
    protected void onReload() {
        loadSettings();
    }

    /**
     * Unlike a full reset, nothing is restored first. A null config or an exception leaves the
     * previous values, while missing keys still fall back to the defaults given to each getter.
     */
    private void loadSettings() {
        try {
            if (getConfig() != null) {
                teleportDelaySeconds = getConfig().getInt("teleport.delay", 0);
                teleportCancelOnMove = getConfig().getBoolean("teleport.cancel-on-move", true);
                cooldownSeconds = getConfig().getInt("cooldown.seconds", 0);
                maxAttempts = getConfig().getInt("search.max-attempts", 50);
                radiusMin = getConfig().getInt("radius.min", 500);
                radiusMax = getConfig().getInt("radius.max", 5000);
                avoidWater = getConfig().getBoolean("avoid.water", true);
                avoidLava = getConfig().getBoolean("avoid.lava", true);
                avoidLeaves = getConfig().getBoolean("avoid.leaves", true);
                effectsSound = getConfig().getBoolean("effects.sound", true);
                effectsParticles = getConfig().getBoolean("effects.particles", true);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to load RTP module settings: " + ex.getMessage());
        }
        plugin.getLogger().info("[RTPModule] Settings loaded: delay=" + teleportDelaySeconds + ", cancelOnMove=" + teleportCancelOnMove + ", cooldownSeconds=" + cooldownSeconds + ", radius=" + radiusMin + "-" + radiusMax + ", maxAttempts=" + maxAttempts);
    }

    private void startTeleport(Player player, Location destination) {
        if (!WorldRulesGuard.checkTeleport(plugin, player, destination)) {
            return;
        }
        // No sound plays at the start. Effects play only on arrival in teleportPlayer, and both a
        // failure and movement produce their own messages.
        teleportManager.startTeleport(player,
                destination,
                teleportDelaySeconds,
                teleportCancelOnMove,
                target -> teleportPlayer(target, destination),
                target -> sendMessage(target, "messages.rtp-failed"),
                target -> sendMessage(target, "messages.rtp-cancelled-move"),
                this::clearActionBar,
                this::sendCountdownActionBar);
    }

    /**
     * Runs after the countdown. It re-checks that the player is online and the world rules, since
     * either can change during the delay.
     */
    private void teleportPlayer(Player player, Location destination) {
        if (destination == null || !player.isOnline()) {
            return;
        }

        if (!WorldRulesGuard.checkTeleport(plugin, player, destination)) {
            return;
        }

        player.teleport(destination);
        sendMessage(player, "messages.rtp-success");
        playEffects(destination, player);
        clearActionBar(player);
    }

    private void clearActionBar(Player player) {
        if (!player.isOnline()) {
            return;
        }
        player.sendActionBar(Component.empty());
    }

    /**
     * The unit follows the number: 1 gives "1 second" and 5 gives "5 seconds". A blank or missing
     * template shows nothing.
     */
    private void sendCountdownActionBar(Player player, int remainingSeconds) {
        String rawMessage = getMessages().getString("messages.countdown-actionbar", "");
        if (rawMessage == null || rawMessage.isBlank()) {
            return;
        }
        String unit = remainingSeconds == 1 ? "second" : "seconds";
        String message = rawMessage.replace("{seconds}", String.valueOf(remainingSeconds)).replace("{unit}", unit);
        Component component = MiniMessage.miniMessage().deserialize(message);
        player.sendActionBar(component);
    }

    /**
     * Fills {attempt} with the current attempt number, so the bar can show search progress tick by
     * tick.
     */
    private void sendSearchingActionBar(Player player, int attempt) {
        String rawMessage = getMessages().getString("messages.searching-actionbar", "");
        if (rawMessage == null || rawMessage.isBlank()) {
            return;
        }
        String message = rawMessage.replace("{attempt}", String.valueOf(attempt));
        Component component = MiniMessage.miniMessage().deserialize(message);
        player.sendActionBar(component);
    }

    /**
     * Both effects are sent through the player, so only that player hears the sound and sees the
     * 30 portal particles spread 0.5/1.0/0.5 around the destination.
     */
    private void playEffects(Location location, Player player) {
        if (effectsSound) {
            player.playSound(location, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        }
        if (effectsParticles) {
            player.spawnParticle(Particle.PORTAL, location, 30, 0.5, 1.0, 0.5, 0.0);
        }
    }

    /**
     * Uses the same key/value pair rules as the lobby module's sender: the bare, <key> or {key}
     * forms are all replaced, and a trailing unpaired key is dropped.
     */
    private void sendMessage(Player player, String messageKey, String... replacements) {
        String raw = getMessages().getString(messageKey, "");
        if (raw == null || raw.isBlank()) {
            return;
        }
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String rawKey = replacements[i];
            String value = replacements[i + 1];
            String bareKey = rawKey;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }
            raw = raw.replace("{" + bareKey + "}", value)
                    .replace("<" + bareKey + ">", value);
        }
        Component component = MiniMessage.miniMessage().deserialize(raw);
        player.sendMessage(component);
    }

    /**
     * Tests one random candidate per call and returns null if it fails. The minimum is clamped to
     * at least 0 and the maximum to at least the minimum. The distance is drawn from [min, max +
     * 1). For example, min 500, max 5000, angle 0 and distance 1200.4 give x = centerX + 1200 and
     * z = centerZ.
     */
    private Location findSafeLocationAttempt(Player player) {
        World world = player.getWorld();
        if (world == null) {
            return null;
        }

        int centerX = player.getLocation().getBlockX();
        int centerZ = player.getLocation().getBlockZ();
        int minRadius = Math.max(0, radiusMin);
        int maxRadius = Math.max(minRadius, radiusMax);
        double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
        double distance = ThreadLocalRandom.current().nextDouble(minRadius, maxRadius + 1.0);

        int x = centerX + (int) Math.round(Math.cos(angle) * distance);
        int z = centerZ + (int) Math.round(Math.sin(angle) * distance);
        int highestY = world.getHighestBlockYAt(x, z);
        // The player stands on top of the highest block in the column.
        int y = highestY + 1;
        // In the Nether the highest block is the bedrock roof, so the scan walks down from just
        // under it until a safe spot is found or y reaches minHeight + 1. If nothing is found, the
        // final safety check rejects the candidate.
        if (world.getEnvironment() == World.Environment.NETHER && world.getBlockAt(x, highestY, z).getType() == Material.BEDROCK) {
            y = highestY - 1;
            while (y > world.getMinHeight() + 1 && !isSafeLocation(world, x, y, z)) {
                y--;
            }
        }

        // Rejects spots at the top of the world, where the head block would sit at or above the
        // build limit.
        if (y >= world.getMaxHeight() - 1) {
            return null;
        }

        if (!isSafeLocation(world, x, y, z)) {
            return null;
        }

        // Adding 0.5 centres the player on the block, and the player's current facing is kept.
        return new Location(world, x + 0.5, y, z + 0.5, player.getLocation().getYaw(), player.getLocation().getPitch());
    }

    /**
     * A spot is accepted only when the block below is solid and non-air and both the feet and head
     * blocks are air. Water and lava are tested before that air check, and leaves are matched by
     * material name, so OAK_LEAVES or any other *_LEAVES type underfoot is refused.
     */
    private boolean isSafeLocation(World world, int x, int y, int z) {
        Block below = world.getBlockAt(x, y - 1, z);
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);

        if (below.getType().isAir() || !below.getType().isSolid()) {
            return false;
        }

        if (avoidWater && (feet.getType() == Material.WATER || head.getType() == Material.WATER)) {
            return false;
        }
        if (avoidLava && (feet.getType() == Material.LAVA || head.getType() == Material.LAVA)) {
            return false;
        }
        if (!feet.getType().isAir() || !head.getType().isAir()) {
            return false;
        }
        if (avoidLeaves && below.getType().name().contains("LEAVES")) {
            return false;
        }
        return true;
    }

    private static class RTPCommand extends BaseCommand {
        private final RTPModule module;

        public RTPCommand(JettUnified plugin, RTPModule module) {
            super(plugin, "rtp");
            this.module = module;
        }

        @Override
        public String getPermission() {
            return "jettunified.rtp";
        }

        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            Player player = (Player) sender;

            // Cancel any pending retry or active countdown
            module.cancelPendingRetry(player);
            // This runs before the cooldown check, so even a /rtp refused by the cooldown ends the
            // earlier search or countdown.
            module.cancelActiveTeleport(player);

            // With a cooldown of 60 and a last use 59.9 s ago, elapsed is 59 and the wait shown is
            // 1. The stamp is stored when the search starts, so a failed search still starts the
            // cooldown.
            if (module.cooldownSeconds > 0 && !player.hasPermission("jettunified.rtp.bypasscooldown")) {
                UUID id = player.getUniqueId();
                long now = System.currentTimeMillis();
                Long last = module.cooldowns.get(id);
                if (last != null) {
                    long elapsed = (now - last) / 1000;
                    if (elapsed < module.cooldownSeconds) {
                        long wait = module.cooldownSeconds - elapsed;
                        String raw = module.getMessages().getString("messages.cooldown", "");
                        if (raw != null && !raw.isBlank()) {
                            String message = raw.replace("{seconds}", String.valueOf(wait));
                            Component component = MiniMessage.miniMessage().deserialize(message);
                            player.sendMessage(component);
                        }
                        return true;
                    }
                }
                module.cooldowns.put(id, now);
            }

            module.sendSearchingActionBar(player, 1);
            module.attemptRtp(player, 1);
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            return Collections.emptyList();
        }
    }

    private void cancelActiveTeleport(Player player) {
        teleportManager.cancelTeleport(player);
    }

    private void cancelPendingRetry(Player player) {
        BukkitTask task = pendingRetries.remove(player.getUniqueId());
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
    }

    /**
     * Attempts count from 1, so with maxAttempts 50 the 51st call sends rtp-failed. A maxAttempts
     * of 0 or less fails on the first call.
     */
    private void attemptRtp(Player player, int attempt) {
        if (!player.isOnline() || attempt > maxAttempts) {
            pendingRetries.remove(player.getUniqueId());
            clearActionBar(player);
            sendMessage(player, "messages.rtp-failed");
            return;
        }
        sendSearchingActionBar(player, attempt);
        Location safeLocation = findSafeLocationAttempt(player);
        if (safeLocation != null) {
            // On success, the player's retry entry and search bar are dropped, and any countdown
            // is replaced by a new one to the found spot.
            pendingRetries.remove(player.getUniqueId());
            clearActionBar(player);
            cancelActiveTeleport(player);
            startTeleport(player, safeLocation);
            return;
        }
        // The one-tick delay runs each attempt on its own server tick instead of testing every
        // candidate in a single loop.
        BukkitTask retryTask = Bukkit.getScheduler().runTaskLater(plugin, () -> attemptRtp(player, attempt + 1), 1L);
        pendingRetries.put(player.getUniqueId(), retryTask);
    }
}
