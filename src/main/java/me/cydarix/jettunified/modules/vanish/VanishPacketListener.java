/*
 * Filters outgoing packets so that viewers without privileges do not learn about vanished players.
 * onPacketSend sends each packet type to a handler. The handler reads the raw server packet
 * through reflection and maps an entity id or block position to a vanished player or to a
 * container session held by VanishManager. It then cancels the packet, edits it in place, or swaps
 * in a rebuilt one. Reflection handles are resolved once in the static initializer, and handlers
 * that depend on a missing handle either return early or catch the failure, leaving the packet
 * untouched. Entity-id checks only recognise players registered through trackPlayerEntityId, and
 * every handler passes the packet unchanged to recipients holding jettunified.vanish.see.
 */
package me.cydarix.jettunified.modules.vanish;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.jettlinks.api.PacketEvent;
import me.cydarix.jettunified.modules.jettlinks.api.PacketListenerAdapter;
import me.cydarix.jettunified.modules.jettlinks.api.PacketPriority;
import me.cydarix.jettunified.modules.jettlinks.api.PacketType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Comprehensive vanish packet listener — intercepts outgoing packets that
 * could reveal a vanished player or their actions to non-vanished viewers.
 *
 * Categories handled:
 *   1. Block/sound      → BlockEvent, BlockUpdate, Sound, EntitySound
 *   2. Entity visibility → SpawnEntity (skip vanished player), EntityMetadata,
 *                           EntityEquipment, EntityAnimation, EntityStatus,
 *                           EntityVelocity, EntityMove, EntityHeadRotation, Mount
 *   3. Player list/team → Teams (strip vanished names)
 *   4. Info leaks       → TabComplete (strip vanished names), Collect (item pickup)
 */
public class VanishPacketListener extends PacketListenerAdapter {

    private final JettUnified plugin;
    /**
     * Captured once at construction; onPacketSend returns immediately when it is null, so the
     * handlers can use it without a null check.
     */
    private final VanishManager vm;
    /**
     * Static because the static initializer logs through it before any listener instance exists.
     */
    private static final Logger LOGGER = Logger.getLogger("JettUnified");

    // ── Tracked vanished player entity IDs ──────────────────────────────────

    private static final Map<UUID, Integer> playerEntityIds = new ConcurrentHashMap<>();

    /**
     * Entity-id based handlers only recognise players registered here; a second call for the same
     * UUID replaces the earlier id, and the ConcurrentHashMap lets registration run alongside
     * lookups from packet handlers.
     */
    public static void trackPlayerEntityId(UUID uuid, int entityId) {
        playerEntityIds.put(uuid, entityId);
    }

    /**
     * Once removed, a player is no longer matched by any entity-id handler, whatever their vanish
     * state.
     */
    public static void untrackPlayerEntityId(UUID uuid) {
        playerEntityIds.remove(uuid);
    }

    /**
     * Returns the primitive sentinel -1 for an unknown UUID instead of a null Integer.
     */
    public static int getPlayerEntityId(UUID uuid) {
        Integer id = playerEntityIds.get(uuid);
        return id != null ? id : -1;
    }

    /**
     * Reverse lookup by a linear scan over every tracked entry, run once per checked packet;
     * returns the first matching UUID or null. Being tracked does not mean being vanished, which
     * is why each caller also asks isVanished.
     */
    public static UUID getVanishedPlayerByEntityId(int entityId) {
        for (var entry : playerEntityIds.entrySet()) {
            // getValue() is unboxed for the comparison with the int, so values are compared, not
            // Integer references.
            if (entry.getValue() == entityId) return entry.getKey();
        }
        return null;
    }

    // ── Reflection handles ──────────────────────────────────────────────────

    // BlockPos / coordinates
    private static Class<?> blockPosClass;
    /**
     * Shared by the block and sound handlers, which test blockPosGetX alone as the readiness check
     * for all three getters.
     */
    private static Method blockPosGetX, blockPosGetY, blockPosGetZ;

    // ClientboundBlockEventPacket — field is worldPos or pos
    private static Class<?> blockEventPacketClass;
    /**
     * Stays null when neither candidate field exists; handleBlockPacket then passes BLOCK_EVENT
     * packets untouched.
     */
    private static Field blockEventGetPos;
    /**
     * Only reported in the status log line; handleBlockPacket tests the field for null instead of
     * this flag.
     */
    private static boolean blockEventReflectionReady = false;

    // ClientboundBlockUpdatePacket
    private static Class<?> blockUpdatePacketClass;
    /**
     * Stays null if the pos field is missing, which disables block-update filtering.
     */
    private static Field blockUpdateGetPos;
    private static boolean blockUpdateReflectionReady = false;

    // Sound (ClientboundSoundPacket)
    private static Function<Object, Integer> soundXExtractor;
    /**
     * Like soundXExtractor, each extractor turns a raw sound packet into an int and yields 0 on
     * any reflective failure instead of throwing.
     */
    private static Function<Object, Integer> soundYExtractor;
    private static Function<Object, Integer> soundZExtractor;
    private static boolean soundReflectionReady = false;
    /**
     * True when the extractors already yield block coordinates (floored doubles); false means
     * handleSoundPacket treats the values as eighths of a block and shifts them right by 3.
     */
    private static boolean soundCoordsAreBlockCoords = false;

    // ClientboundAddEntityPacket — spawn entity
    private static Class<?> spawnEntityPacketClass;
    /**
     * Invoked only after spawnEntityPacketClass.isInstance has accepted the packet.
     */
    private static Method getEntityIdMethod;   // Method used for ClientboundAddEntityPacket
    /**
     * Only reported in the status log line.
     */
    private static boolean entityReflectionReady = false;

    // ClientboundMoveEntityPacket
    private static Method entityIdGetMethod;   // getEntityId() of ClientboundMoveEntityPacket

    // Tab complete
    private static Class<?> tabCompletePacketClass;
    /**
     * Returns the object whose suggestion list handleTabComplete edits; when null, tab-complete
     * filtering is skipped.
     */
    private static Method tabCompleteGetSuggestions;

    static {
        // BlockPos
        try {
            // Each reflective group has its own try, so one failed lookup leaves the other groups
            // usable.
            blockPosClass = Class.forName("net.minecraft.core.BlockPos");
            blockPosGetX = blockPosClass.getMethod("getX");
            blockPosGetY = blockPosClass.getMethod("getY");
            blockPosGetZ = blockPosClass.getMethod("getZ");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[Vanish] BlockPos reflection failed - block/sound filtering will not work", e);
        }

        // BlockEvent — try name variations
        try {
            blockEventPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundBlockEventPacket");
            // Try different field names
            try {
                // getDeclaredField also finds private fields, unlike getField; the setAccessible
                // call below is what allows Field.get to read them.
                blockEventGetPos = blockEventPacketClass.getDeclaredField("worldPos");
            } catch (NoSuchFieldException e1) {
                try {
                    blockEventGetPos = blockEventPacketClass.getDeclaredField("pos");
                } catch (NoSuchFieldException e2) {
                    // Dumps the declared fields so the real field name can be found on an
                    // unfamiliar server build.
                    LOGGER.warning("[Vanish] ClientboundBlockEventPacket: no 'worldPos' or 'pos' field found. Fields: " + Arrays.toString(blockEventPacketClass.getDeclaredFields()));
                }
            }
            if (blockEventGetPos != null) {
                blockEventGetPos.setAccessible(true);
                blockEventReflectionReady = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Vanish] BlockEvent reflection failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // BlockUpdate
        try {
            blockUpdatePacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket");
            // A missing field throws into the catch below, leaving blockUpdateGetPos null.
            blockUpdateGetPos = blockUpdatePacketClass.getDeclaredField("pos");
            blockUpdateGetPos.setAccessible(true);
            blockUpdateReflectionReady = true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Vanish] BlockUpdate reflection failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // Sound packet
        try {
            Class<?> soundPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundSoundPacket");
            // Sets soundReflectionReady only when one complete accessor set is found.
            buildSoundExtractor(soundPacketClass);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Vanish] Sound packet reflection failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // SpawnEntity
        try {
            spawnEntityPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundAddEntityPacket");
            // getMethod finds public methods only, inherited ones included.
            getEntityIdMethod = spawnEntityPacketClass.getMethod("getId");
            entityReflectionReady = true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Vanish] Entity spawn reflection failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // Entity move
        try {
            Class<?> entityPacketCls = Class.forName("net.minecraft.network.protocol.game.ClientboundMoveEntityPacket");
            // Has no readiness flag; handleEntityMove and extractEntityId test it for null.
            entityIdGetMethod = entityPacketCls.getMethod("getEntityId");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Vanish] Entity move reflection failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // Tab complete
        try {
            tabCompletePacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundTabCompletePacket");
            tabCompleteGetSuggestions = tabCompletePacketClass.getMethod("getSuggestions");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Vanish] TabComplete reflection failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // Log reflection status
        LOGGER.info("[Vanish] Reflection status — BlockPos: " + (blockPosGetX != null) +
            ", BlockEvent: " + blockEventReflectionReady +
            ", BlockUpdate: " + blockUpdateReflectionReady +
            ", Sound: " + soundReflectionReady +
            ", EntitySpawn: " + entityReflectionReady);
    }

    /**
     * Tries two accessor shapes in order and builds one lambda per axis around the Method found.
     * The first shape is record-style x()/y()/z(), whose values go through toInt and are marked as
     * not block coordinates. The second is getX()/getY()/getZ(): an int return is used as is, and
     * any other return is cast to double, floored and marked as block coordinates. If neither set
     * exists, the extractors stay null and soundReflectionReady stays false, which
     * handleSoundPacket checks before applying them.
     */
    private static void buildSoundExtractor(Class<?> clazz) {
        // Try top-level x()/y()/z() first
        try {
            Method xMethod = clazz.getMethod("x");
            Method yMethod = clazz.getMethod("y");
            Method zMethod = clazz.getMethod("z");
            // Each lambda captures its own Method; an invoke failure gives 0, and toInt also gives
            // 0 for a non-numeric result.
            soundXExtractor = p -> {
                try { return toInt(xMethod.invoke(p)); } catch (Exception e) { return 0; }
            };
            soundYExtractor = p -> {
                try { return toInt(yMethod.invoke(p)); } catch (Exception e) { return 0; }
            };
            soundZExtractor = p -> {
                try { return toInt(zMethod.invoke(p)); } catch (Exception e) { return 0; }
            };
            soundCoordsAreBlockCoords = false;
            soundReflectionReady = true;
            // Skips the fallback; only NoSuchMethodException falls through to it, while other
            // errors from getMethod propagate to the initializer's catch.
            return;
        } catch (NoSuchMethodException e) {
            // Fall through to getX()/getY()/getZ()
        }

        // Fallback: try getX()/getY()/getZ() — may return int or double
        try {
            Method xMethod = clazz.getMethod("getX");
            Method yMethod = clazz.getMethod("getY");
            Method zMethod = clazz.getMethod("getZ");
            // Only getX's return type is checked, and the chosen branch is applied to getY and
            // getZ too.
            if (xMethod.getReturnType() == int.class) {
                soundXExtractor = p -> {
                    // The cast unboxes the Integer that invoke returns.
                    try { return (int) xMethod.invoke(p); } catch (Exception e) { return 0; }
                };
                soundYExtractor = p -> {
                    try { return (int) yMethod.invoke(p); } catch (Exception e) { return 0; }
                };
                soundZExtractor = p -> {
                    try { return (int) zMethod.invoke(p); } catch (Exception e) { return 0; }
                };
                soundCoordsAreBlockCoords = false;
            } else {
                // Returns double (continuous world coordinates)
                soundXExtractor = p -> {
                    // A boxed result that is not a Double fails the cast and yields 0. Flooring
                    // maps -0.5 to -1, the block that contains the point, where a plain cast would
                    // give 0.
                    try { return (int) Math.floor((double) xMethod.invoke(p)); } catch (Exception e) { return 0; }
                };
                soundYExtractor = p -> {
                    try { return (int) Math.floor((double) yMethod.invoke(p)); } catch (Exception e) { return 0; }
                };
                soundZExtractor = p -> {
                    try { return (int) Math.floor((double) zMethod.invoke(p)); } catch (Exception e) { return 0; }
                };
                // Floored world coords are used as block coords directly
                soundCoordsAreBlockCoords = true;
            }
            // Reached for either return type; a missing getter throws NoSuchMethodException into
            // the catch below and leaves the flag false.
            soundReflectionReady = true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Vanish] Sound extractor build failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Narrows a boxed reflective result: Double and Float are truncated toward zero (-2.7 gives
     * -2), and null or any other type gives 0.
     */
    private static int toInt(Object value) {
        if (value instanceof Integer i) return i;
        if (value instanceof Double d) return (int) (double) d;
        if (value instanceof Float f) return (int) (float) f;
        return 0;
    }

    /**
     * VanishManager.getInstance() is read once here, so this listener keeps whatever instance,
     * possibly null, existed at construction.
     */
    public VanishPacketListener(JettUnified plugin) {
        super(plugin, PacketPriority.HIGH);
        this.plugin = plugin;
        this.vm = VanishManager.getInstance();
    }

    @Override
    public Set<PacketType> getSendTypes() {
        // A new EnumSet on each call, listing exactly the sixteen types handled by the switch in
        // onPacketSend.
        return EnumSet.of(
            PacketType.BLOCK_EVENT, PacketType.BLOCK_UPDATE,
            PacketType.SOUND, PacketType.ENTITY_SOUND,
            PacketType.SPAWN_ENTITY,
            PacketType.ENTITY_METADATA, PacketType.ENTITY_EQUIPMENT,
            PacketType.ENTITY_ANIMATION, PacketType.ENTITY_STATUS,
            PacketType.ENTITY_VELOCITY, PacketType.ENTITY_MOVE,
            PacketType.ENTITY_HEAD_ROTATION, PacketType.MOUNT,
            PacketType.TEAMS,
            PacketType.TAB_COMPLETE, PacketType.COLLECT);
    }

    @Override
    public Set<PacketType> getReceiveTypes() {
        // Incoming packets are not inspected.
        return Collections.emptySet();
    }

    @Override
    public void onPacketSend(PacketEvent event) {
        // Global off switch: with no manager, or with vanish disabled, every packet is sent
        // untouched.
        if (vm == null || !vm.isEnabled()) return;

        Player recipient = event.getPlayer();
        UUID recipientUuid = recipient.getUniqueId();

        switch (event.getPacketType()) {
            // Both block packet types share one handler, which picks the position field by type.
            case BLOCK_EVENT, BLOCK_UPDATE -> handleBlockPacket(event, recipient);
            case SOUND -> handleSoundPacket(event, recipient);
            case ENTITY_SOUND -> handleEntitySoundPacket(event, recipient);
            case SPAWN_ENTITY -> handleSpawnEntity(event, recipient, recipientUuid);
            case ENTITY_METADATA -> handleEntityMetadata(event, recipient, recipientUuid);
            case ENTITY_EQUIPMENT -> handleEntityEquipment(event, recipient, recipientUuid);
            // Animation, status, velocity, head rotation and mount packets all get the same
            // entity-id check.
            case ENTITY_ANIMATION -> handleEntityGeneric(event, recipient, recipientUuid);
            case ENTITY_STATUS -> handleEntityGeneric(event, recipient, recipientUuid);
            case ENTITY_VELOCITY -> handleEntityGeneric(event, recipient, recipientUuid);
            case ENTITY_MOVE -> handleEntityMove(event, recipient, recipientUuid);
            case ENTITY_HEAD_ROTATION -> handleEntityGeneric(event, recipient, recipientUuid);
            case MOUNT -> handleEntityGeneric(event, recipient, recipientUuid);
            case TEAMS -> handleTeams(event, recipient);
            case TAB_COMPLETE -> handleTabComplete(event, recipient);
            case COLLECT -> handleCollect(event, recipient);
            // Any other type passes through unchanged.
            default -> { }
        }
    }

    // ── Block/Sound handlers ────────────────────────────────────────────────

    private void handleBlockPacket(PacketEvent event, Player recipient) {
        // Without the BlockPos getters the position cannot be read, so the packet passes.
        if (blockPosGetX == null) {
            return;
        }

        // BLOCK_EVENT reads the field found under either candidate name; BLOCK_UPDATE reads pos.
        Field posField = event.getPacketType() == PacketType.BLOCK_EVENT ? blockEventGetPos : blockUpdateGetPos;
        if (posField == null) {
            return;
        }
        try {
            // Reads the BlockPos from the packet's underlying server object; the casts below unbox
            // the Integer results of the getters.
            Object pos = posField.get(event.getPacket().getRawHandle());
            int x = (int) blockPosGetX.invoke(pos);
            int y = (int) blockPosGetY.invoke(pos);
            int z = (int) blockPosGetZ.invoke(pos);

            // The packet carries no world, so the recipient's current world is used to build the
            // key.
            String worldName = recipient.getWorld().getName();
            // A session is found only on an exact match of world name and all three coordinates.
            String key = VanishManager.containerKey(worldName, x, y, z);

            VanishManager.ContainerSession session = vm.getSession(key);
            // Block changes away from any session block are never touched.
            if (session == null) {
                return;
            }

            // The vanished opener always sees the raw packet
            if (recipient.getUniqueId().equals(session.openerUuid)) {
                return;
            }

            // Players with the see permission still see the block action
            if (recipient.hasPermission("jettunified.vanish.see")) {
                return;
            }

            // Everyone else: cancel
            event.cancel();
        } catch (Exception e) {
            // Any reflective failure is logged with its stack trace, and the packet is sent as is.
            LOGGER.log(Level.WARNING, "[Vanish] Error handling " + event.getPacketType() + ": " + e.getMessage(), e);
        }
    }

    private void handleSoundPacket(PacketEvent event, Player recipient) {
        // The extractors and the BlockPos getters must both have resolved, or every sound passes.
        if (!soundReflectionReady) return;
        if (blockPosGetX == null) return;
        try {
            Object rawPacket = event.getPacket().getRawHandle();
            int rawX = soundXExtractor.apply(rawPacket);
            int rawY = soundYExtractor.apply(rawPacket);
            int rawZ = soundZExtractor.apply(rawPacket);

            // Convert fixed-point values (1/8 block) to block coordinates
            int bx = soundCoordsAreBlockCoords ? rawX : (rawX >> 3);
            // The arithmetic shift divides by 8 and rounds toward negative infinity: raw 803 gives
            // 100, raw -1 gives -1, so negative coordinates land in the right block.
            int by = soundCoordsAreBlockCoords ? rawY : (rawY >> 3);
            int bz = soundCoordsAreBlockCoords ? rawZ : (rawZ >> 3);

            String worldName = recipient.getWorld().getName();

            // Check the exact block and the block directly above/below
            VanishManager.ContainerSession session = null;
            // Tries y-1, then y, then y+1 and stops at the first session. A sound at y=64 thus
            // matches a session at 63, 64 or 65, but not one a single block away horizontally.
            for (int dy = -1; dy <= 1; dy++) {
                String k = VanishManager.containerKey(worldName, bx, by + dy, bz);
                session = vm.getSession(k);
                if (session != null) break;
            }

            if (session == null) return;
            // The opener still hears sounds from their own container.
            if (recipient.getUniqueId().equals(session.openerUuid)) return;
            if (recipient.hasPermission("jettunified.vanish.see")) return;

            event.cancel();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Vanish] Error handling SOUND packet: " + e.getMessage(), e);
        }
    }

    /**
     * Looks up getEntityId on the packet's runtime class for each packet. Unlike the other
     * handlers, it checks the see permission only after a vanished target has been found.
     */
    private void handleEntitySoundPacket(PacketEvent event, Player recipient) {
        try {
            Object rawPacket = event.getPacket().getRawHandle();
            // Throws NoSuchMethodException when the runtime class has no public getEntityId; the
            // catch below logs it and the sound passes.
            Method getEntityId = rawPacket.getClass().getMethod("getEntityId");
            int entityId = (int) getEntityId.invoke(rawPacket);

            UUID targetUuid = getVanishedPlayerByEntityId(entityId);
            if (targetUuid == null) return;
            // A tracked id is not enough; the player must also be vanished right now.
            if (!vm.isVanished(targetUuid)) return;

            // Vanished player sees their own sounds
            if (recipient.getUniqueId().equals(targetUuid)) return;
            if (recipient.hasPermission("jettunified.vanish.see")) return;

            event.cancel();
        } catch (Exception e) {
            // Logged without a stack trace, unlike the block and sound handlers.
            LOGGER.log(Level.WARNING, "[Vanish] Error handling ENTITY_SOUND packet: " + e.getMessage());
        }
    }

    // ── Entity visibility handlers ──────────────────────────────────────────

    private void handleSpawnEntity(PacketEvent event, Player recipient, UUID recipientUuid) {
        // Viewers with the permission receive spawn packets for vanished players too.
        if (recipient.hasPermission("jettunified.vanish.see")) return;

        try {
            Object rawPacket = event.getPacket().getRawHandle();
            // A packet of another class under SPAWN_ENTITY passes. If the class failed to load,
            // the NullPointerException here is logged by the catch and the packet passes.
            if (!spawnEntityPacketClass.isInstance(rawPacket)) return;

            // Example: with id 42 tracked for a vanished UUID, a spawn packet whose getId returns
            // 42 is cancelled for this viewer.
            int entityId = (int) getEntityIdMethod.invoke(rawPacket);
            UUID targetUuid = getVanishedPlayerByEntityId(entityId);

            if (targetUuid != null && vm.isVanished(targetUuid)) {
                // Don't spawn vanished players
                event.cancel();
                return;
            }

            // Secondary check through the move-packet entity id accessor
            if (entityIdGetMethod != null && isVanishRelatedEntity(rawPacket)) {
                int trackedId = (int) entityIdGetMethod.invoke(rawPacket);
                UUID tracked = getVanishedPlayerByEntityId(trackedId);
                if (tracked != null && vm.isVanished(tracked)) {
                    event.cancel();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Vanish] Error handling SPAWN_ENTITY packet: " + e.getMessage());
        }
    }

    /**
     * Check whether the packet is a ClientboundMoveEntityPacket.
     */
    private boolean isVanishRelatedEntity(Object packet) {
        // Resolves the class by name on every call; if the lookup fails, the answer is false.
        Class<?> moveEntityCls = null;
        try {
            moveEntityCls = Class.forName("net.minecraft.network.protocol.game.ClientboundMoveEntityPacket");
        } catch (Exception ignored) {}
        return moveEntityCls != null && moveEntityCls.isInstance(packet);
    }

    /**
     * Cancels metadata packets for tracked, vanished entities; extractEntityId returns -1 when no
     * id can be read, and the packet then passes.
     */
    private void handleEntityMetadata(PacketEvent event, Player recipient, UUID recipientUuid) {
        if (recipient.hasPermission("jettunified.vanish.see")) return;

        int entityId = extractEntityId(event.getPacket().getRawHandle());
        // Negative ids, including the -1 failure value, are never matched, so unreadable packets
        // pass.
        if (entityId < 0) return;

        UUID targetUuid = getVanishedPlayerByEntityId(entityId);
        if (targetUuid != null && vm.isVanished(targetUuid)) {
            event.cancel();
        }
    }

    /**
     * Same rule as metadata, applied to equipment packets.
     */
    private void handleEntityEquipment(PacketEvent event, Player recipient, UUID recipientUuid) {
        if (recipient.hasPermission("jettunified.vanish.see")) return;

        int entityId = extractEntityId(event.getPacket().getRawHandle());
        if (entityId < 0) return;

        UUID targetUuid = getVanishedPlayerByEntityId(entityId);
        if (targetUuid != null && vm.isVanished(targetUuid)) {
            event.cancel();
        }
    }

    /**
     * Shared by five packet types. Each must either expose a public getEntityId or be readable by
     * the move-packet getter, otherwise extractEntityId gives -1 and the packet passes.
     */
    private void handleEntityGeneric(PacketEvent event, Player recipient, UUID recipientUuid) {
        if (recipient.hasPermission("jettunified.vanish.see")) return;

        int entityId = extractEntityId(event.getPacket().getRawHandle());
        if (entityId < 0) return;

        UUID targetUuid = getVanishedPlayerByEntityId(entityId);
        if (targetUuid != null && vm.isVanished(targetUuid)) {
            event.cancel();
        }
    }

    /**
     * Calls the cached move-packet getter directly; any reflective failure, such as a packet of
     * another class, lets the packet pass without logging.
     */
    private void handleEntityMove(PacketEvent event, Player recipient, UUID recipientUuid) {
        if (recipient.hasPermission("jettunified.vanish.see")) return;

        // Without the getter there is no id to check, so movement packets pass.
        if (entityIdGetMethod == null) return;
        try {
            int entityId = (int) entityIdGetMethod.invoke(event.getPacket().getRawHandle());
            UUID targetUuid = getVanishedPlayerByEntityId(entityId);
            if (targetUuid != null && vm.isVanished(targetUuid)) {
                event.cancel();
            }
        } catch (Exception ignored) {}
    }

    // ── Info leak handlers ──────────────────────────────────────────────────

    private void handleCollect(PacketEvent event, Player recipient) {
        // Hides an item pickup whenever the collecting entity is a tracked, vanished player; the
        // collected item's id is not examined.
        if (recipient.hasPermission("jettunified.vanish.see")) return;

        try {
            Object rawPacket = event.getPacket().getRawHandle();
            // Looked up on the runtime class for each packet; a packet without a public
            // getCollector throws, and the packet passes unfiltered.
            Method getCollectorId = rawPacket.getClass().getMethod("getCollector");
            int collectorId = (int) getCollectorId.invoke(rawPacket);

            UUID collectorUuid = getVanishedPlayerByEntityId(collectorId);
            if (collectorUuid != null && vm.isVanished(collectorUuid)) {
                event.cancel();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Removes suggestions that name online vanished players, editing the packet's own suggestion
     * list in place, and cancels the packet if nothing remains. The list is reached through a
     * field named suggestions, or failing that entries, declared anywhere in the class chain of
     * the suggestions object.
     */
    private void handleTabComplete(PacketEvent event, Player recipient) {
        if (recipient.hasPermission("jettunified.vanish.see")) return;

        try {
            Object rawPacket = event.getPacket().getRawHandle();
            // The null check comes first, so a failed class lookup turns filtering off without
            // throwing.
            if (tabCompletePacketClass == null || !tabCompletePacketClass.isInstance(rawPacket)) return;

            Object suggestionsObj = tabCompleteGetSuggestions.invoke(rawPacket);
            if (suggestionsObj == null) return;

            // Look up the suggestion list field, searching superclasses too
            java.lang.reflect.Field listField = null;
            Class<?> searchCls = suggestionsObj.getClass();
            // Walks up superclasses because getDeclaredField only sees the exact class; the loop
            // ends when getSuperclass returns null past Object.
            while (searchCls != null && listField == null) {
                try {
                    listField = searchCls.getDeclaredField("suggestions");
                } catch (NoSuchFieldException e) {
                    searchCls = searchCls.getSuperclass();
                }
            }

            // If that fails, try "entries"
            if (listField == null) {
                searchCls = suggestionsObj.getClass();
                while (searchCls != null && listField == null) {
                    try {
                        listField = searchCls.getDeclaredField("entries");
                    } catch (NoSuchFieldException e) {
                        searchCls = searchCls.getSuperclass();
                    }
                }
            }

            // Neither field name exists, so there is nothing to edit and the packet passes.
            if (listField == null) return;

            listField.setAccessible(true);
            // Unchecked cast; removals go through this list object, so if the list rejects removal
            // the exception is swallowed below and no more suggestions are removed.
            List<Object> suggestions = (List<Object>) listField.get(suggestionsObj);
            if (suggestions == null || suggestions.isEmpty()) return;

            // Remove suggestions that match vanished player names
            Set<String> vanishedNames = getVanishedNames();
            // The names are collected once per packet, before the loop.
            Iterator<Object> iter = suggestions.iterator();
            boolean changed = false;
            while (iter.hasNext()) {
                Object suggestion = iter.next();
                // getText is looked up on each suggestion's runtime class.
                Method getText = suggestion.getClass().getMethod("getText");
                String text = (String) getText.invoke(suggestion);
                if (text == null) continue;

                // Strip leading "/" if present
                String name = text.startsWith("/") ? text.substring(1).trim() : text.trim();
                // Matching is exact and case-sensitive. With a vanished player named abc, the
                // texts /abc and " abc " are removed, while ABC and abc2 stay.
                if (vanishedNames.contains(name)) {
                    iter.remove();
                    changed = true;
                }
            }

            // If nothing was removed, the packet is left exactly as it was.
            if (changed) {
                // Nothing left to suggest: drop the packet
                if (suggestions.isEmpty()) {
                    event.cancel();
                }
                // If not empty, the modified list is applied in-place
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds the vanish team's packet so that online vanished players are left out of its member
     * list. Packets for other teams, and all other actions, pass unchanged.
     */
    private void handleTeams(PacketEvent event, Player recipient) {
        if (recipient.hasPermission("jettunified.vanish.see")) return;

        try {
            Object rawPacket = event.getPacket().getRawHandle();

            // getMethod() gives the action: ADD(0), REMOVE(1), CHANGE(2), ADD_ENTITIES(3), REMOVE_ENTITIES(4)
            Class<?> teamPacketCls = rawPacket.getClass();
            // Asks the packet for its own public method named getMethod; this Class.getMethod call
            // only looks it up.
            Method getMethod = teamPacketCls.getMethod("getMethod");
            Object action = getMethod.invoke(rawPacket);
            // The action is read as an enum and its ordinal is called reflectively; ordinals 1 and
            // 2 return at the next check.
            int actionOrdinal = (int) action.getClass().getMethod("ordinal").invoke(action);

            // Only ADD, ADD_ENTITIES and REMOVE_ENTITIES are of interest
            if (actionOrdinal != 0 && actionOrdinal != 3 && actionOrdinal != 4) return;

            Method getNameMethod = teamPacketCls.getMethod("getName");
            // A packet without a public getName throws, and the empty catch lets it pass.
            String teamName = (String) getNameMethod.invoke(rawPacket);

            // Only our own vanish team is handled
            if (!"JettUnified_Vanished".equals(teamName)) return;

            // Entity add/remove packets pass through unchanged
            if (actionOrdinal == 3 || actionOrdinal == 4) return;

            // Only ordinal 0 gets this far: the two earlier checks returned for 1, 2, 3 and 4.
            Method getPlayersMethod = teamPacketCls.getMethod("getPlayers");
            // The builder removes entries from the list object returned here.
            List<String> players = (List<String>) getPlayersMethod.invoke(rawPacket);
            if (players == null || players.isEmpty()) return;

            // Build a new Teams packet with vanished names removed
            VanishTeamPacketBuilder builder = new VanishTeamPacketBuilder(rawPacket);
            // Marks the builder modified even when no name was removed, so build is always
            // attempted after this call.
            builder.removeAllVanishedEntries(players, vm);
            if (builder.isModified()) {
                Object rebuilt = builder.build();
                // A null result from build, from any reflective failure, leaves the original
                // handle in place.
                if (rebuilt != null) {
                    event.getPacket().setHandle(rebuilt);
                }
            }
        } catch (Exception ignored) {}
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private Set<String> getVanishedNames() {
        // Resolves each vanished UUID to an online player; UUIDs with no online player add no
        // name.
        Set<String> names = new HashSet<>();
        for (UUID uuid : vm.getVanishedPlayers()) {
            var p = Bukkit.getPlayer(uuid);
            if (p != null && p.getName() != null) {
                names.add(p.getName());
            }
        }
        return names;
    }

    /**
     * Tries the packet's own public getEntityId first, then the cached move-packet getter, and
     * returns -1 if both fail. A packet exposing getEntityId returns its id directly; a move
     * packet without it uses the fallback; anything else gives -1, and every caller then lets the
     * packet pass.
     */
    private int extractEntityId(Object rawPacket) {
        try {
            // Try the packet's own getEntityId() first
            Method m = rawPacket.getClass().getMethod("getEntityId");
            return (int) m.invoke(rawPacket);
        } catch (Exception ignored) {}
        // Try entityIdGetMethod fallback for move packets
        if (entityIdGetMethod != null) {
            try {
                return (int) entityIdGetMethod.invoke(rawPacket);
            } catch (Exception ignored) {}
        }
        return -1;
    }

    // ── Team packet builder helper ──────────────────────────────────────────

    /**
     * Helper to build a new Teams packet with vanished names removed.
     */
    private static class VanishTeamPacketBuilder {
        /**
         * Source of the team name, display name, options, collision rule and member list copied
         * into the new packet.
         */
        private final Object originalPacket;
        /**
         * Set by removeAllVanishedEntries; while it is false, build returns null.
         */
        private boolean modified = false;

        VanishTeamPacketBuilder(Object packet) {
            this.originalPacket = packet;
        }

        boolean isModified() {
            return modified;
        }

        /**
         * Edits the given list in place, dropping each name that resolves through getPlayerExact
         * to an online, vanished player; names with no online player stay.
         */
        void removeAllVanishedEntries(List<String> entries, VanishManager vm) {
            entries.removeIf(name -> {
                Player p = Bukkit.getPlayerExact(name);
                return p != null && vm.isVanished(p.getUniqueId());
            });
            modified = true;
        }

        /**
         * Reads the original packet through public getters and calls the static
         * createAddOrModifyPacket factory. It passes the same team name, display name, options and
         * collision rule, the fixed int values 3 and 0, and the edited member list. Any reflective
         * failure, such as a missing getter or a factory with a different signature, returns null.
         */
        Object build() {
            // Without an edit there is nothing to rebuild.
            if (!modified) return null;
            try {
                Class<?> teamPacketCls = originalPacket.getClass();
                Class<?> clientboundSetPlayerTeamPacket = Class.forName("net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket");

                Method getNameMethod = teamPacketCls.getMethod("getName");
                String teamName = (String) getNameMethod.invoke(originalPacket);

                Method getDisplayNameMethod = teamPacketCls.getMethod("getDisplayName");
                Object displayName = getDisplayNameMethod.invoke(originalPacket);

                Method getOptionsMethod = teamPacketCls.getMethod("getOptions");
                // Unboxes options for the factory's int parameter.
                int options = (int) getOptionsMethod.invoke(originalPacket);

                Method getCollisionRuleMethod = teamPacketCls.getMethod("getCollisionRule");
                Object collisionRule = getCollisionRuleMethod.invoke(originalPacket);

                Method getColorMethod = teamPacketCls.getMethod("getColor");
                getColorMethod.invoke(originalPacket);

                Method getPlayersMethod = teamPacketCls.getMethod("getPlayers");
                List<String> players = (List<String>) getPlayersMethod.invoke(originalPacket);

                // createAddOrModifyPacket(teamName, displayName, options, 3, collisionRule, 0, players)
                Method createAddOrModifyMethod = clientboundSetPlayerTeamPacket.getMethod("createAddOrModifyPacket",
                    String.class,
                    Class.forName("net.minecraft.network.chat.Component"),
                    int.class,
                    int.class,
                    Object.class,
                    int.class,
                    Collection.class);

                Method getActionMethod = teamPacketCls.getMethod("getAction");
                Object action = getActionMethod.invoke(originalPacket);
                action.getClass().getMethod("ordinal").invoke(action);

                // Passed positionally as the factory's second int argument.
                int builtFieldOptions = 3;
                // The factory is static, so null is passed as the receiver.
                return createAddOrModifyMethod.invoke(null,
                    teamName, displayName, options,
                    builtFieldOptions,
                    collisionRule, 0,
                    players);
            } catch (Exception e) {
                // Null tells handleTeams to keep the original packet.
                return null;
            }
        }
    }
}
