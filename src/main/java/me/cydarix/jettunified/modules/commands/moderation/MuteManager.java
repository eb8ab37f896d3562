/*
 * Keeps the moderation module's mute records current and tells affected players about changes.
 * Every read and write goes through the map passed to the constructor, so changes made here are
 * seen by anyone else holding that map, and each added or removed record is followed by
 * module.savePersistentData(). Expired records are dropped in three ways: by the repeating timer
 * started in startCleanupTask, by the join check in handlePlayerJoin, and by isMuted or
 * getMuteRecord, which report the mute as gone at once and remove it on a later tick. The notice
 * methods fetch the record through getMuteRecord, so an expired mute produces no message.
 */
package me.cydarix.jettunified.modules.commands.moderation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.commands.moderation.ModerationModule.MuteRecord;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class MuteManager {

    private final JettUnified plugin;
    private final ModerationModule module;
    /**
     * Keyed by player UUID, with at most one record per player, so a new mute replaces the old
     * one.
     */
    private final Map<UUID, MuteRecord> activeMutes;
    /**
     * Null when no timer is running; kept so a restart or a stop can cancel the previous timer.
     */
    private BukkitTask cleanupTask;

    public MuteManager(JettUnified plugin, ModerationModule module, Map<UUID, MuteRecord> activeMutes) {
        this.plugin = plugin;
        this.module = module;
        this.activeMutes = activeMutes;
    }
    
    /**
     * Start the cleanup task
     */
    public void startCleanupTask() {
        // Cancels any earlier timer first, so calling this twice does not leave two cleanup loops
        // running.
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        
        // 20 ticks times 60 gives 1200 ticks for both the first delay and the period, about one
        // minute at the normal 20 ticks per second; the task runs on the main server thread.
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupExpiredMutes, 20L * 60L, 20L * 60L); 
    }
    

    public void stopCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    public void addMute(UUID uuid, String name, String reason, long expires, String staff) {
        // Overwrites any existing record for this UUID; the start time is taken now, while expires
        // is stored as given without being checked against the current time.
        activeMutes.put(uuid, new MuteRecord(uuid, name, reason, staff, System.currentTimeMillis(), expires));
        module.savePersistentData();

        Player target = Bukkit.getPlayer(uuid);
        if (target != null && target.isOnline()) {
            // sendMuteNotice looks the record up again through getMuteRecord, so a mute whose
            // expiry is already past sends nothing and is queued for removal.
            sendMuteNotice(target);
        }
    }

    public void removeMute(UUID uuid) {
        MuteRecord removed = activeMutes.remove(uuid);
        // Unmuting a player with no record does nothing: no save and no message.
        if (removed != null) {
            module.savePersistentData();

            Player target = Bukkit.getPlayer(uuid);
            if (target != null && target.isOnline()) {
                java.util.Map<String, String> placeholders = new LinkedHashMap<>();
                // Prefers the name stored with the mute and falls back to the online player's
                // current name when none was stored.
                placeholders.put("player", removed.getName() != null ? removed.getName() : target.getName());
                target.sendMessage(module.parseMessage("unmute-success", placeholders));
            }
        }
    }

    public boolean isMuted(UUID uuid) {
        MuteRecord mute = activeMutes.get(uuid);
        if (mute == null) return false;
        
        // Check if expired
        if (mute.isExpired()) {
            // Remove expired mute
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The guard skips the remove and the save when the timer, a join check or an
                // earlier lookup already dropped the record, so repeated lookups in one tick lead
                // to at most one save.
                if (activeMutes.containsKey(uuid)) {
                    activeMutes.remove(uuid);
                    module.savePersistentData();
                }
            });
            // An expired record counts as not muted at once, though it stays in the map until the
            // scheduled task runs on a later tick.
            return false;
        }
        
        return true;
    }

    public MuteRecord getMuteRecord(UUID uuid) {
        MuteRecord mute = activeMutes.get(uuid);
        if (mute == null) return null;
        
        // Check if expired
        if (mute.isExpired()) {
            // Remove expired mute
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (activeMutes.containsKey(uuid)) {
                    activeMutes.remove(uuid);
                    module.savePersistentData();
                }
            });
            // Callers get null for both a missing and an expired mute; the expired record is
            // removed on a later tick exactly as in isMuted.
            return null;
        }
        
        return mute;
    }

    public List<String> getMutedNames() {
        List<String> names = new ArrayList<>();
        
        for (MuteRecord record : activeMutes.values()) {
            // Records without a usable name are skipped, while records that have expired but are
            // not yet removed are still listed.
            if (record.getName() != null && !record.getName().isBlank()) {
                names.add(record.getName());
            }
        }
        return names;
    }

    public void cleanupExpiredMutes() {
        boolean changed = false;
        
        // Collect expired mutes to avoid ConcurrentModificationException
        List<UUID> expiredMutes = new java.util.ArrayList<>();
        for (Map.Entry<UUID, MuteRecord> entry : activeMutes.entrySet()) {
            MuteRecord record = entry.getValue();
            if (record.isExpired()) {
                expiredMutes.add(entry.getKey());
            }
        }
        
        // Remove expired mutes and notify players
        for (UUID uuid : expiredMutes) {
            MuteRecord removed = activeMutes.remove(uuid);
            if (removed != null) {
                changed = true;
                
                // Notify player if online
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    player.sendMessage(module.parseMessage("mute-expired"));
                }
            }
        }
        
        // Saves once per sweep and only when at least one record was removed, so a sweep with
        // nothing expired writes nothing.
        if (changed) {
            module.savePersistentData();
        }
    }

    public void handlePlayerJoin(Player player) {
        MuteRecord record = activeMutes.get(player.getUniqueId());
        if (record == null) {
            return;
        }
        // Unlike the lookup methods, the join check removes an expired record at once and tells
        // the player the mute ran out.
        if (record.isExpired()) {
            activeMutes.remove(player.getUniqueId());
            module.savePersistentData();
            player.sendMessage(module.parseMessage("mute-expired"));
            return;
        }
        sendJoinNotice(player);
    }

    private Map<String, String> buildMuteReplacements(MuteRecord record) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        // A missing or blank reason falls back to the module's default reason message.
        String reason = record.getReason() != null && !record.getReason().isBlank()
                ? record.getReason() : module.getMessage("mute-default-reason");
        placeholders.put("reason", "<red>" + reason + "</red>");
        // Non-permanent mutes pass the stored expiresAt value itself to formatDuration, not a
        // difference from the current time.
        placeholders.put("remaining", record.isPermanent() ? "<gray>Permanent</gray>" : "<yellow>" + module.formatDuration(record.getExpiresAt()) + "</yellow>");
        // A missing or blank staff name is shown as Console.
        placeholders.put("staff", "<gold>" + (record.getStaff() != null && !record.getStaff().isBlank() ? record.getStaff() : "Console") + "</gold>");
        return placeholders;
    }

    public void sendMuteNotice(Player player) {
        // Going through getMuteRecord means an expired mute yields no notice; the join and
        // chat-blocked notices below behave the same way.
        MuteRecord record = getMuteRecord(player.getUniqueId());
        if (record == null) {
            return;
        }
        player.sendMessage(module.parseMessage("mute-target-notice", buildMuteReplacements(record)));
    }

    public void sendJoinNotice(Player player) {
        MuteRecord record = getMuteRecord(player.getUniqueId());
        if (record == null) {
            return;
        }
        player.sendMessage(module.parseMessage("mute-join", buildMuteReplacements(record)));
    }

    public void sendChatBlockedMessage(Player player) {
        MuteRecord record = getMuteRecord(player.getUniqueId());
        if (record == null) {
            return;
        }
        player.sendMessage(module.parseMessage("mute-chat-blocked", buildMuteReplacements(record)));
    }
}
