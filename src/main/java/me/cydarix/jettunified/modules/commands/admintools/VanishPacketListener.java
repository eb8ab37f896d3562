/*
 * Filters outgoing and incoming game packets so that vanished players can open containers without
 * others noticing. A static initializer resolves server-internal packet classes, fields and
 * methods once by reflection and keeps them in static fields shared by every instance. When a
 * vanished player sends a use-item-on packet aimed at a container, the targeted position is
 * registered with VanishManager under a world:x,y,z key. On send, block event, block update and
 * positional sound packets whose position maps to such a key are cancelled for recipients who are
 * neither the opener nor holders of the see permission. Entity sounds emitted by a vanished online
 * player are cancelled under the same recipient rules.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.jettlinks.api.PacketContainer;
import me.cydarix.jettunified.modules.jettlinks.api.PacketEvent;
import me.cydarix.jettunified.modules.jettlinks.api.PacketListenerAdapter;
import me.cydarix.jettunified.modules.jettlinks.api.PacketPriority;
import me.cydarix.jettunified.modules.jettlinks.api.PacketType;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * PacketListenerAdapter NMS‑reflective de type‑casting.
 * Implémente 3 catégories de suppression :
 *   1) Particules et événements de bloc (BLOCK_EVENT / BLOCK_UPDATE)
 *   2) Sons de coffre et de joueurs vanished (SOUND / ENTITY_SOUND)
 *   3) Interaction avec récipient (USE_ITEM_ON via receive types)
 */
public class VanishPacketListener extends PacketListenerAdapter {

    // ── Réflexion unique au démarrage ─────────────────────────────────────
    // ServerboundUseItemOnPacket
    private static Class<?> useItemOnPacketClass;
    /**
     * Resolved in the static initializer. getBlockPos is a declared method made accessible, while
     * the public BlockPos getters below are also reused by the block event and block update
     * checks.
     */
    private static Class<?> blockHitResultClass;
    private static Method blockHitResultGetBlockPos;
    private static Class<?> blockPosClass;
    private static Method blockPosGetX;
    private static Method blockPosGetY;
    private static Method blockPosGetZ;

    // ClientboundBlockEventPacket
    private static Class<?> blockEventPacketClass;
    /**
     * Tries the field name worldPos first and falls back to pos. If both lookups fail it stays
     * null, which makes shouldSuppressBlockEvent answer false.
     */
    private static Field blockEventGetPos;

    // ClientboundBlockUpdatePacket
    private static Class<?> blockUpdatePacketClass;
    /**
     * Read by shouldSuppressBlockUpdate, where any failure is caught and the packet is let
     * through.
     */
    private static Field blockUpdateGetPos;

    // ClientboundSoundPacket / ClientboundEntitySoundPacket
    private static Class<?> soundPacketClass;
    private static Class<?> entitySoundPacketClass;
    /**
     * Each extractor returns 0 when its reflective call throws, so a failed read becomes
     * coordinate 0 instead of an exception.
     */
    private static Function<Object, Integer> soundXExtractor;
    private static Function<Object, Integer> soundYExtractor;
    private static Function<Object, Integer> soundZExtractor;
    private static Function<Object, Object> soundEventExtractor;
    private static Function<Object, Object> entitySoundEventExtractor;
    /**
     * Guards both sound checks: while it is false, no SOUND or ENTITY_SOUND packet is cancelled.
     */
    private static boolean soundExtractorReady = false;

    // Indique si les coordonnées de son sont déjà en blocs (sinon >>3 nécessaire)
    private static boolean soundCoordsAreBlockCoords = false;

    // État global
    private static boolean reflectionReady = false;

    static {
        // Each group below is resolved in its own try, so one failure is logged without stopping
        // the others. Only failures in the first three groups clear allOk; a sound failure just
        // leaves soundExtractorReady false.
        boolean allOk = true;

        try {
            // USE_ITEM_ON
            useItemOnPacketClass = Class.forName("net.minecraft.network.protocol.game.ServerboundUseItemOnPacket");
            blockHitResultClass = Class.forName("net.minecraft.world.phys.BlockHitResult");
            blockHitResultGetBlockPos = blockHitResultClass.getDeclaredMethod("getBlockPos");
            blockHitResultGetBlockPos.setAccessible(true);

            blockPosClass = Class.forName("net.minecraft.core.BlockPos");
            blockPosGetX = blockPosClass.getMethod("getX");
            blockPosGetY = blockPosClass.getMethod("getY");
            blockPosGetZ = blockPosClass.getMethod("getZ");
        } catch (Exception e) {
            Bukkit.getLogger().severe("[JettUnified] VanishPacketListener: USE_ITEM_ON reflection failed: " + e.getMessage());
            allOk = false;
        }

        try {
            // BLOCK_EVENT
            blockEventPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundBlockEventPacket");
            try {
                blockEventGetPos = blockEventPacketClass.getDeclaredField("worldPos");
            } catch (NoSuchFieldException e) {
                blockEventGetPos = blockEventPacketClass.getDeclaredField("pos");
            }
            blockEventGetPos.setAccessible(true);
        } catch (Exception e) {
            Bukkit.getLogger().severe("[JettUnified] VanishPacketListener: BLOCK_EVENT reflection failed: " + e.getMessage());
            allOk = false;
        }

        try {
            // BLOCK_UPDATE
            blockUpdatePacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket");
            blockUpdateGetPos = blockUpdatePacketClass.getDeclaredField("pos");
            blockUpdateGetPos.setAccessible(true);
        } catch (Exception e) {
            Bukkit.getLogger().severe("[JettUnified] VanishPacketListener: BLOCK_UPDATE reflection failed: " + e.getMessage());
            allOk = false;
        }

        try {
            // SOUND + ENTITY_SOUND
            soundPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundSoundPacket");
            soundExtractorReady = buildSoundExtractor(soundPacketClass);
        } catch (Exception e) {
            Bukkit.getLogger().severe("[JettUnified] VanishPacketListener: SOUND reflection failed: " + e.getMessage());
        }

        // Looked up only when building the sound extractor did not succeed, with any error
        // ignored.
        if (!soundExtractorReady) {
            try {
                entitySoundPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundEntitySoundPacket");
            } catch (Exception ignored) {}
        }

        // Covers only the use-item-on, block event and block update groups, and is exposed through
        // isReflectionReady.
        reflectionReady = allOk;
        Bukkit.getLogger().info("[JettUnified] VanishPacketListener: reflectionReady=" + reflectionReady
            + " soundExtractorReady=" + soundExtractorReady);
        if (reflectionReady) {
            Bukkit.getLogger().info("[JettUnified] VanishPacketListener NMS initialized successfully");
        }
    }

    /**
     * Construit des extracteurs de son via getters ou champs du ClientboundSoundPacket.
     * Détermine aussi si les coordonnées sont en blocs ou en points de précision.
     * @return true si au moins une stratégie fonctionne.
     */
    private static boolean buildSoundExtractor(Class<?> clazz) {
        // Three strategies are tried in order: public x/y/z methods, then public getX/getY/getZ,
        // then declared fields x/y/z. The first whose lookups all succeed installs the extractors
        // and returns true, and extractors are assigned only after all three lookups of a strategy
        // succeed.
        Method xMethod = null, yMethod = null, zMethod = null;

        // Essaie x()/y()/z()
        try {
            xMethod = clazz.getMethod("x");
            yMethod = clazz.getMethod("y");
            zMethod = clazz.getMethod("z");
            // Copied into effectively final locals so the lambdas can capture them.
            Method xm = xMethod, ym = yMethod, zm = zMethod;
            soundXExtractor = p -> {
                try { return toInt(xm.invoke(p)); } catch (Exception e) { return 0; }
            };
            soundYExtractor = p -> {
                try { return toInt(ym.invoke(p)); } catch (Exception e) { return 0; }
            };
            soundZExtractor = p -> {
                try { return toInt(zm.invoke(p)); } catch (Exception e) { return 0; }
            };
            // Values from x/y/z methods are not treated as block coordinates, so
            // shouldSuppressBlockSound shifts them right by three.
            soundCoordsAreBlockCoords = false;
            buildSoundEventExtractor(clazz);
            return true;
        } catch (NoSuchMethodException ignored) {}

        try {
            // Essaie getX/getY/getZ
            xMethod = clazz.getMethod("getX");
            yMethod = clazz.getMethod("getY");
            zMethod = clazz.getMethod("getZ");
            // Détermine si le type de retour est int ou double
            Class<?> retType = xMethod.getReturnType();
            Method xm = xMethod, ym = yMethod, zm = zMethod;
            // An int return is shifted later like the x/y/z case. Any other return type is cast to
            // double and floored, e.g. -0.5 floors to -1, giving the block that contains the
            // point.
            if (retType == int.class) {
                soundXExtractor = p -> { try { return (int) xm.invoke(p); } catch (Exception e) { return 0; } };
                soundYExtractor = p -> { try { return (int) ym.invoke(p); } catch (Exception e) { return 0; } };
                soundZExtractor = p -> { try { return (int) zm.invoke(p); } catch (Exception e) { return 0; } };
                soundCoordsAreBlockCoords = false;
            } else {
                soundXExtractor = p -> { try { return (int) Math.floor((double) xm.invoke(p)); } catch (Exception e) { return 0; } };
                soundYExtractor = p -> { try { return (int) Math.floor((double) ym.invoke(p)); } catch (Exception e) { return 0; } };
                soundZExtractor = p -> { try { return (int) Math.floor((double) zm.invoke(p)); } catch (Exception e) { return 0; } };
                soundCoordsAreBlockCoords = true;
            }
            buildSoundEventExtractor(clazz);
            return true;
        } catch (NoSuchMethodException ignored2) {}

        // Declared fields are made accessible, so private fields also qualify. The split that
        // follows matches the getter case, and a lookup failure of any kind falls through to
        // false.
        try {
            // Essaie des champs "x", "y", "z"
            Field xField = clazz.getDeclaredField("x");
            Field yField = clazz.getDeclaredField("y");
            Field zField = clazz.getDeclaredField("z");
            xField.setAccessible(true);
            yField.setAccessible(true);
            zField.setAccessible(true);
            Field xf = xField, yf = yField, zf = zField;
            if (xField.getType() == int.class) {
                soundXExtractor = p -> { try { return xf.getInt(p); } catch (Exception e) { return 0; } };
                soundYExtractor = p -> { try { return yf.getInt(p); } catch (Exception e) { return 0; } };
                soundZExtractor = p -> { try { return zf.getInt(p); } catch (Exception e) { return 0; } };
                soundCoordsAreBlockCoords = false;
            } else {
                soundXExtractor = p -> { try { return (int) Math.floor(xf.getDouble(p)); } catch (Exception e) { return 0; } };
                soundYExtractor = p -> { try { return (int) Math.floor(yf.getDouble(p)); } catch (Exception e) { return 0; } };
                soundZExtractor = p -> { try { return (int) Math.floor(zf.getDouble(p)); } catch (Exception e) { return 0; } };
                soundCoordsAreBlockCoords = true;
            }
            buildSoundEventExtractor(clazz);
            return true;
        } catch (Exception ignored) {}

        // On false, soundExtractorReady stays false, so shouldSuppressSound lets every sound
        // packet through.
        return false;
    }

    /** Tente de retrouver le getter getSound / sound du paquet */
    private static void buildSoundEventExtractor(Class<?> clazz) {
        // Scans public methods, inherited ones included, for one named getSound with no parameters
        // or one named sound. In either branch the extractor returns the invoked result, or null
        // if the call throws.
        for (Method m : clazz.getMethods()) {
            // getSound() ou sound() → tente extraction
            if (m.getParameterCount() == 0 && m.getName().equals("getSound") || m.getName().equals("sound")) {
                Class<?> ret = m.getReturnType();
                Method sm = m;
                if (ret.isInterface() || ret.isAssignableFrom(ret)) {
                    soundEventExtractor = p -> {
                        try {
                            Object holder = sm.invoke(p);
                            return holder;
                        } catch (Exception e) { return null; }
                    };
                } else {
                    soundEventExtractor = p -> { try { return sm.invoke(p); } catch (Exception e) { return null; } };
                }
                // Stops at the first match, so the unspecified order of getMethods decides which
                // one is used.
                return;
            }
        }
    }

    /**
     * Narrows a boxed number by cast, truncating toward zero: Double 7.9 gives 7 and -0.5 gives 0.
     * Null or any other type gives 0.
     */
    private static int toInt(Object value) {
        if (value instanceof Integer i) return i;
        if (value instanceof Double d) return (int) d.doubleValue();
        if (value instanceof Float f) return (int) f.floatValue();
        if (value instanceof Long l) return (int) l.longValue();
        return 0;
    }

    private final JettUnified plugin;

    public VanishPacketListener(JettUnified plugin) {
        super(plugin, PacketPriority.HIGH);
        this.plugin = plugin;
    }

    /**
     * False when any of the use-item-on, block event or block update lookups failed; sound
     * readiness is tracked separately.
     */
    public static boolean isReflectionReady() { return reflectionReady; }

    /**
     * The switch in onPacketSend has a case for each of these four types.
     */
    @Override
    public Set<PacketType> getSendTypes() {
        // On écoute BLOCK_EVENT, BLOCK_UPDATE, SOUND et ENTITY_SOUND
        return EnumSet.of(PacketType.BLOCK_EVENT, PacketType.BLOCK_UPDATE,
                PacketType.SOUND, PacketType.ENTITY_SOUND);
    }

    /**
     * onPacketReceive also checks the raw packet's class before reading it.
     */
    @Override
    public Set<PacketType> getReceiveTypes() {
        // On écoute USE_ITEM_ON pour détecter les interactions avec les coffres
        return EnumSet.of(PacketType.USE_ITEM_ON);
    }

    /**
     * Returns early when the manager is absent or disabled. Otherwise it dispatches by packet type
     * to a check that decides cancellation, and any exception leaves the packet uncancelled.
     */
    @Override
    public void onPacketSend(PacketEvent event) {
        VanishManager vm = VanishManager.getInstance();
        if (vm == null || !vm.isEnabled()) return;

        Player recipient = event.getPlayer();
        UUID recipientUuid = recipient.getUniqueId();
        Object rawPacket = event.getPacket().getRawHandle();

        try {
            switch (event.getPacketType()) {
                case BLOCK_EVENT -> {
                    if (shouldSuppressBlockEvent(rawPacket, vm, recipient)) {
                        event.cancel();
                    }
                }
                case BLOCK_UPDATE -> {
                    if (shouldSuppressBlockUpdate(rawPacket, vm, recipient)) {
                        event.cancel();
                    }
                }
                case SOUND -> {
                    if (shouldSuppressSound(rawPacket, vm, recipient)) {
                        event.cancel();
                    }
                }
                case ENTITY_SOUND -> {
                    if (shouldSuppressEntitySound(rawPacket, recipientUuid, vm)) {
                        event.cancel();
                    }
                }
                default -> {}
            }
        } catch (Exception ignored) {}
    }

    /**
     * Registering the container here is what lets the send-side checks later match packets for the
     * same position.
     */
    @Override
    public void onPacketReceive(PacketEvent event) {
        VanishManager vm = VanishManager.getInstance();
        if (vm == null || !vm.isEnabled()) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Seulement si le joueur est vanished
        if (!vm.isVanished(uuid)) return;

        PacketContainer packet = event.getPacket();
        Object rawPacket = packet.getRawHandle();

        try {
            if (useItemOnPacketClass == null || !useItemOnPacketClass.isInstance(rawPacket)) return;

            // Extrait la position du bloc ciblé
            Object hitResult = useItemOnPacketClass.getMethod("getHitResult").invoke(rawPacket);
            if (!blockHitResultClass.isInstance(hitResult)) return;

            Object bp = blockHitResultGetBlockPos.invoke(hitResult);
            // The casts unbox the Integer values returned by the BlockPos getters.
            int x = (int) blockPosGetX.invoke(bp);
            int y = (int) blockPosGetY.invoke(bp);
            int z = (int) blockPosGetZ.invoke(bp);

            // The block is read from the player's current world, so the key uses that world's
            // name.
            Block block = player.getWorld().getBlockAt(x, y, z);

            // Pas un coffre → ignore
            if (!VanishManager.CONTAINER_MATERIALS.contains(block.getType())) return;

            // Key format is world:x,y,z, e.g. world:10,64,-3. The send-side checks rebuild it the
            // same way from the recipient's world, so both sides must keep this exact format.
            String key = player.getWorld().getName() + ":" + x + "," + y + "," + z;

            // Marque comme coffre silencieux
            vm.markContainerSilent(key, uuid);

            // Marque aussi l'autre côté si double coffre
            vm.markDoubleChestHalfSilent(block, uuid);

            // Met à jour le VanishState avec la position du coffre
            vm.getOrCreateVanishState(uuid).setLastOpenedContainer(block.getLocation());

        } catch (Exception e) {
            // Errors are only logged; the received packet is not cancelled.
            Bukkit.getLogger().warning("[JettUnified] USE_ITEM_ON handling error: " + e.getMessage());
        }
    }

    /** BLOCK_EVENT (particules/son de coffre ouvert/fermé) */
    private boolean shouldSuppressBlockEvent(Object packet, VanishManager vm, Player recipient) {
        // Suppresses only when the position is registered as silent, the recipient is not its
        // opener, and the recipient lacks jettunified.vanish.see. Every other outcome, reflection
        // errors included, lets the packet through.
        try {
            if (blockEventGetPos == null) return false;
            Object pos = blockEventGetPos.get(packet);
            int x = (int) blockPosGetX.invoke(pos);
            int y = (int) blockPosGetY.invoke(pos);
            int z = (int) blockPosGetZ.invoke(pos);
            // The packet carries only coordinates, so the recipient's world name completes the
            // key.
            String key = recipient.getWorld().getName() + ":" + x + "," + y + "," + z;

            if (!vm.isSilentContainer(key)) return false;

            // L'ouvreur silencieux a le droit de voir
            UUID opener = vm.getSilentContainerOpener(key);
            // If no opener is stored, equals returns false and the checks continue.
            if (recipient.getUniqueId().equals(opener)) return false;

            if (recipient.hasPermission("jettunified.vanish.see")) return false;

            return true; // Supprime pour les autres
        } catch (Exception e) { return false; }
    }

    /** BLOCK_UPDATE (changement de bloc) */
    private boolean shouldSuppressBlockUpdate(Object packet, VanishManager vm, Player recipient) {
        try {
            // Same rule as shouldSuppressBlockEvent, applied to the pos field of the update
            // packet. A null field handle throws here and is caught as false.
            Object pos = blockUpdateGetPos.get(packet);
            int x = (int) blockPosGetX.invoke(pos);
            int y = (int) blockPosGetY.invoke(pos);
            int z = (int) blockPosGetZ.invoke(pos);
            String key = recipient.getWorld().getName() + ":" + x + "," + y + "," + z;

            if (!vm.isSilentContainer(key)) return false;

            UUID opener = vm.getSilentContainerOpener(key);
            if (recipient.getUniqueId().equals(opener)) return false;

            if (recipient.hasPermission("jettunified.vanish.see")) return false;

            return true;
        } catch (Exception e) { return false; }
    }

    /** SOUND (son de coffre ouvert/fermé localisé) */
    private boolean shouldSuppressSound(Object packet, VanishManager vm, Player recipient) {
        // Without extractors, no positional sound is suppressed.
        if (!soundExtractorReady) return false;
        try {
            int rawX = soundXExtractor.apply(packet);
            int rawY = soundYExtractor.apply(packet);
            int rawZ = soundZExtractor.apply(packet);
            int bx, by, bz;
            // The arithmetic shift divides by 8 rounding down, e.g. raw 100 gives block 12 and raw
            // -1 gives -1. Negative values therefore round toward minus infinity rather than
            // toward zero.
            if (soundCoordsAreBlockCoords) {
                // Coordonnées déjà en blocs
                bx = rawX; by = rawY; bz = rawZ;
            } else {
                // Coordonnées en points de précision → diviser par 8
                bx = rawX >> 3; by = rawY >> 3; bz = rawZ >> 3;
            }
            // The block coordinates then go through the same silent-container, opener and
            // permission checks as block events.
            String key = recipient.getWorld().getName() + ":" + bx + "," + by + "," + bz;

            if (!vm.isSilentContainer(key)) return false;

            UUID opener = vm.getSilentContainerOpener(key);
            if (recipient.getUniqueId().equals(opener)) return false;

            if (recipient.hasPermission("jettunified.vanish.see")) return false;

            return true;
        } catch (Exception e) { return false; }
    }

    /** ENTITY_SOUND (son attaché à un joueur vanished) */
    private boolean shouldSuppressEntitySound(Object packet, UUID recipientUuid, VanishManager vm) {
        // Returns false when soundExtractorReady is false, matching shouldSuppressSound, although
        // only getEntityId is read here.
        if (!soundExtractorReady) return false;
        try {
            Class<?> clazz = packet.getClass();
            // getEntityId is looked up on the packet's runtime class on each call; a missing
            // method throws and is caught as false.
            Method getEntityId = clazz.getMethod("getEntityId");
            int entityId = (int) getEntityId.invoke(packet);

            // Scans online players linearly to map the entity id back to a player. A non-player or
            // unknown entity finds no match and the packet passes.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getEntityId() == entityId) {
                    // The first matching player decides. The sound is kept if that player is not
                    // vanished, if the recipient is that player, or if the recipient holds the see
                    // permission.
                    if (!vm.isVanished(p.getUniqueId())) return false;
                    // Le joueur vanished peut entendre ses propres sons
                    if (recipientUuid.equals(p.getUniqueId())) return false;
                    // Les gens avec see peuvent entendre
                    if (Bukkit.getPlayer(recipientUuid).hasPermission("jettunified.vanish.see")) return false;
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }
}
