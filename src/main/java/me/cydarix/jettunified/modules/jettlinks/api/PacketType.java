package me.cydarix.jettunified.modules.jettlinks.api;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Canonical packet types from the server's NMS.
 *
 * <h3>Design Rules:</h3>
 * <ul>
 *   <li>Each entry maps to an exact NMS class name string, NOT a friendly name.</li>
 *   <li>OUTBOUND = server → client</li>
 *   <li>INBOUND = client → server</li>
 * </ul>
 */
public enum PacketType {

    // ========== OUTBOUND (Server → Client) ==========

    // -- Block Updates --
    BLOCK_EVENT(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundBlockEventPacket"),
    BLOCK_UPDATE(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket"),
    SOUND(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSoundPacket"),
    ENTITY_SOUND(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSoundEntityPacket"),

    // -- Container / Inventory --
    CONTAINER_OPEN(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundOpenScreenPacket"),
    CONTAINER_SET_SLOT(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket"),
    CONTAINER_SET_CONTENT(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket"),

    // -- Player / Session --
    RESPAWN(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundRespawnPacket"),
    PLAYER_INFO(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket"),
    PLAYER_INFO_REMOVE(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket"),
    TELEPORT(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket"),

    // -- Chat / UI --
    CHAT(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSystemChatPacket"),
    TAB_LIST(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket"), // same class as PLAYER_INFO
    DISGUISE_CHAT(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket"),

    // -- Tab List Header/Footer --
    HEADER_FOOTER(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundTabListHeaderAndFooterPacket"),

    // -- Scoreboard --
    SCOREBOARD(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSetObjectivePacket"),
    SCORE(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSetScorePacket"),
    TEAMS(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket"),

    // -- Title / Overlay --
    TITLE(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket"),
    SUBTITLE(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSetTitleSubtitlePacket"),
    ACTION_BAR(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket"),
    BOSS_BAR(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundBossEventPacket"),

    // -- Command Dispatch --
    COMMANDS(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundCommandsPacket"),

    // -- Abilities / Gamemode --
    ABILITIES(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket"),
    GAMEMODE(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundGameEventPacket"),

    // -- Chunk Data --
    CHUNK_DATA(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket"),
    UNLOAD_CHUNK(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket"),
    LIGHT_UPDATE(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundLightUpdatePacket"),

    // -- Join --
    JOIN_GAME(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundLoginPacket"),

    // -- Entity Packets --
    SPAWN_ENTITY(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundAddEntityPacket"),
    ENTITY_METADATA(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket"),
    ENTITY_EQUIPMENT(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket"),
    ENTITY_ANIMATION(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundAnimatePacket"),
    ENTITY_STATUS(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSetEntityEventPacket"),
    ENTITY_VELOCITY(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket"),
    ENTITY_MOVE(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundMoveEntityPacket"),
    ENTITY_HEAD_ROTATION(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundRotateHeadPacket"),
    MOUNT(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundSetPassengersPacket"),

    // -- Tab Complete --
    TAB_COMPLETE(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundTabCompletePacket"),

    // -- Collect Item --
    COLLECT(PacketDirection.OUTBOUND, "net.minecraft.network.protocol.game.ClientboundCollectItemPacket"),

    // ========== INBOUND (Client → Server) ==========

    // -- Position / Rotation --
    POSITION(PacketDirection.INBOUND, "net.minecraft.network.protocol.game.ServerboundMovePlayerPosPacket"),
    POSITION_ROTATION(PacketDirection.INBOUND, "net.minecraft.network.protocol.game.ServerboundMovePlayerPosRotPacket"),
    ROTATION(PacketDirection.INBOUND, "net.minecraft.network.protocol.game.ServerboundMovePlayerRotPacket"),

    // -- Interact --
    USE_ITEM_ON(PacketDirection.INBOUND, "net.minecraft.network.protocol.game.ServerboundUseItemOnPacket"),
    USE_ITEM(PacketDirection.INBOUND, "net.minecraft.network.protocol.game.ServerboundUseItemPacket"),

    // -- Container / Inventory --
    CONTAINER_CLICK(PacketDirection.INBOUND, "net.minecraft.network.protocol.game.ServerboundContainerClickPacket"),
    CONTAINER_CLOSE(PacketDirection.INBOUND, "net.minecraft.network.protocol.game.ServerboundContainerClosePacket"),

    // -- Command --
    CHAT_COMMAND(PacketDirection.INBOUND, "net.minecraft.network.protocol.game.ServerboundChatCommandPacket"),
    // -- Chat --
    CHAT_MESSAGE(PacketDirection.INBOUND, "net.minecraft.network.protocol.game.ServerboundChatPacket"),

    // -- Handshake --
    SET_PROTOCOL(PacketDirection.INBOUND, "net.minecraft.network.protocol.handshake.ClientIntentionPacket");

    // ---- Constructor ----

    private final PacketDirection direction;
    private final String nmsClassName;

    PacketType(PacketDirection direction, String nmsClassName) {
        this.direction = direction;
        this.nmsClassName = nmsClassName;
    }

    // ---- Accessors ----

    public PacketDirection getDirection() {
        return direction;
    }

    /**
     * The fully qualified NMS class name of this packet.
     */
    public String getNmsClassName() {
        return nmsClassName;
    }

    public boolean isOutbound() {
        return direction == PacketDirection.OUTBOUND;
    }

    public boolean isInbound() {
        return direction == PacketDirection.INBOUND;
    }

    // ---- Lookup ----

    private static final Map<String, PacketType> BY_NMS_CLASS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, PacketType> BY_RUNTIME_CLASS = new ConcurrentHashMap<>();

    static {
        for (PacketType type : values()) {
            // A class named twice (TAB_LIST) resolves to its first name
            BY_NMS_CLASS.putIfAbsent(type.nmsClassName, type);
        }
    }

    /**
     * Look up a PacketType by its NMS class name.
     *
     * @return the matching PacketType, or null if not found
     */
    public static PacketType fromNmsClassName(String className) {
        PacketType direct = BY_NMS_CLASS.get(className);
        if (direct != null) return direct;

        // Try the part after the last dot
        int lastDot = className.lastIndexOf('.');
        if (lastDot >= 0) {
            direct = BY_NMS_CLASS.get(className.substring(lastDot + 1));
            if (direct != null) return direct;
        }

        // Treat the given name as a simple name and match it against the suffixes
        for (PacketType pt : BY_NMS_CLASS.values()) {
            if (pt.nmsClassName.endsWith("." + className) || pt.nmsClassName.equals(className)) {
                return pt;
            }
        }

        return null;
    }

    /**
     * Look up a PacketType by the actual runtime Class object.
     * Resolves through the class name and caches successful matches.
     *
     * @return the matching PacketType, or null
     */
    public static PacketType fromRuntimeClass(Class<?> packetClass) {
        PacketType direct = BY_RUNTIME_CLASS.get(packetClass);
        if (direct != null) return direct;

        // Resolve through nmsClassName
        for (Class<?> c = packetClass; c != null && direct == null; c = c.getSuperclass()) {
            direct = fromNmsClassName(c.getName());
        }
        if (direct != null) {
            BY_RUNTIME_CLASS.put(packetClass, direct);
        }
        return direct;
    }

    /**
     * Resolve a runtime class into a PacketType.
     * The fallback direction is currently not used.
     *
     * @return the matching PacketType, or null
     */
    public static PacketType fromRuntimeClass(Class<?> packetClass, PacketDirection fallbackDirection) {
        PacketType direct = fromRuntimeClass(packetClass);
        if (direct != null) return direct;

        // ConcurrentHashMap cannot hold null values, so unknown classes are not cached
        return null;
    }

    /**
     * Returns ALL PacketTypes for a given direction.
     */
    public static Set<PacketType> getOutboundTypes() {
        return EnumSet.allOf(PacketType.class).stream()
                .filter(PacketType::isOutbound)
                .collect(Collectors.toSet());
    }

    public static Set<PacketType> getInboundTypes() {
        return EnumSet.allOf(PacketType.class).stream()
                .filter(PacketType::isInbound)
                .collect(Collectors.toSet());
    }
}
