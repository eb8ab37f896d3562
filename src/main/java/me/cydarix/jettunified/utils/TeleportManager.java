/*
 * Runs delayed teleports for players: startTeleport drops any pending session, then either runs
 * the callbacks at once when the delay is zero or less, or starts a TeleportSession that counts
 * down on a once-per-second scheduler task. Sessions are keyed by player UUID in a concurrent map
 * shared with the two event handlers, which end a session when the player changes block column (if
 * cancelOnMove) or is teleported. Moving the player is left to the onTeleport callback;
 * destination is only checked for null. The event handlers take effect only after register.
 */
package me.cydarix.jettunified.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

public class TeleportManager implements Listener {

    private final JettUnified plugin;
    /**
     * One entry per player, removed by every path that ends a session.
     */
    private final Map<UUID, TeleportSession> activeTeleports = new ConcurrentHashMap<>();

    public TeleportManager(JettUnified plugin) {
        this.plugin = plugin;
    }

    public void register() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
    }

    public void startTeleport(Player player,
                              Location destination,
                              int delaySeconds,
                              boolean cancelOnMove,
                              Consumer<Player> onTeleport,
                              Consumer<Player> onMissing,
                              Consumer<Player> onCancel,
                              Consumer<Player> clearActionBar,
                              BiConsumer<Player, Integer> countdownAction) {
        // Any earlier countdown is ended silently (no onCancel), so one player never has two
        // sessions.
        cancelTeleport(player);

        // Immediate path: no task and no map entry; a null destination or offline player gets
        // onMissing, otherwise onTeleport then clearActionBar.
        if (delaySeconds <= 0) {
            if (destination == null || !player.isOnline()) {
                if (onMissing != null) {
                    onMissing.accept(player);
                }
                return;
            }
            if (onTeleport != null) {
                onTeleport.accept(player);
            }
            if (clearActionBar != null) {
                clearActionBar.accept(player);
            }
            return;
        }

        TeleportSession session = new TeleportSession(player, destination, delaySeconds, cancelOnMove,
                onTeleport, onMissing, onCancel, clearActionBar, countdownAction);
        activeTeleports.put(player.getUniqueId(), session);
        session.start();
    }

    public void cancelTeleport(Player player) {
        TeleportSession session = activeTeleports.remove(player.getUniqueId());
        if (session != null) {
            session.cancel(false);
        }
    }

    public void cancelAllTeleports() {
        // Each cancel also removes its own entry while the loop runs; ConcurrentHashMap iteration
        // tolerates that, and clear removes anything left.
        activeTeleports.values().forEach(session -> session.cancel(false));
        activeTeleports.clear();
    }

    public boolean hasActiveTeleport(Player player) {
        return activeTeleports.containsKey(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        TeleportSession session = activeTeleports.get(player.getUniqueId());
        if (session != null && session.isCancelOnMove()) {
            // Only horizontal block changes count, so turning the head, jumping, or moving from x
            // 10.2 to 10.9 (both block 10) keeps the countdown alive.
            if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                    && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
                return;
            }
            // Passing true is what makes onCancel run; every other cancel here is silent.
            session.cancel(true);
        }
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        // Any teleport of the player, including one done inside onTeleport, ends the session
        // without onCancel.
        TeleportSession session = activeTeleports.remove(player.getUniqueId());
        if (session != null) {
            session.cancel(false);
        }
    }

    /**
     * Per-player countdown; remainingSeconds is the next number passed to countdownAction.
     */
    private class TeleportSession {

        private final UUID playerId;
        private final Player player;
        private final Location destination;
        private final boolean cancelOnMove;
        private final Consumer<Player> onTeleport;
        private final Consumer<Player> onMissing;
        private final Consumer<Player> onCancel;
        private final Consumer<Player> clearActionBar;
        private final BiConsumer<Player, Integer> countdownAction;

        private int remainingSeconds;
        private BukkitTask task;

        private TeleportSession(Player player,
                                Location destination,
                                int delaySeconds,
                                boolean cancelOnMove,
                                Consumer<Player> onTeleport,
                                Consumer<Player> onMissing,
                                Consumer<Player> onCancel,
                                Consumer<Player> clearActionBar,
                                BiConsumer<Player, Integer> countdownAction) {
            this.playerId = player.getUniqueId();
            this.player = player;
            this.destination = destination;
            this.cancelOnMove = cancelOnMove;
            this.onTeleport = onTeleport;
            this.onMissing = onMissing;
            this.onCancel = onCancel;
            this.clearActionBar = clearActionBar;
            this.countdownAction = countdownAction;
            this.remainingSeconds = delaySeconds;
        }

        public void start() {
            // First tick on the next server tick, then every 20 ticks, about one second.
            task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 0L, 20L);
        }

        public boolean isCancelOnMove() {
            return cancelOnMove;
        }

        /**
         * With delaySeconds 3 the ticks pass 3, 2, 1 to countdownAction and the fourth tick, at 0,
         * finishes, about three seconds after start.
         */
        private void tick() {
            // A player who left gets no further callbacks, since cancel skips them when offline.
            if (!player.isOnline()) {
                cancel(false);
                return;
            }
            if (remainingSeconds <= 0) {
                // The destination was not checked when the session was created, so a null one is
                // reported here instead of teleporting.
                if (destination == null) {
                    if (onMissing != null) {
                        onMissing.accept(player);
                    }
                    if (clearActionBar != null) {
                        clearActionBar.accept(player);
                    }
                    cancel(false);
                    return;
                }
                if (onTeleport != null) {
                    onTeleport.accept(player);
                }
                if (clearActionBar != null) {
                    clearActionBar.accept(player);
                }
                cancel(false);
                return;
            }

            if (countdownAction != null) {
                countdownAction.accept(player, remainingSeconds);
            }
            remainingSeconds--;
        }

        /**
         * Removes the entry by playerId so the map stays in step however the session ended; a
         * repeat call finds the task cancelled but runs clearActionBar again.
         */
        public void cancel(boolean sendCancelMessage) {
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
            activeTeleports.remove(playerId);
            if (player.isOnline()) {
                if (clearActionBar != null) {
                    clearActionBar.accept(player);
                }
                if (sendCancelMessage && onCancel != null) {
                    onCancel.accept(player);
                }
            }
        }
    }
}
