/*
 * Checks that the packet interception module passes packets to registered listeners by packet
 * type, direction and priority, and that a listener cancelling or swapping a packet changes what
 * reaches the player's channel. Each test starts a console session in a temporary server folder,
 * joins Steve and ticks, then registers Recorder listeners through listen. Every Recorder appends
 * its name to the shared seen list before running its action, so the list shows both which
 * listeners ran and in what order. Outbound packets go through steve().send and are read back from
 * his embedded channel. Inbound ones are written into that channel and read out again.
 */
package me.cydarix.jettunified.modules.jettlinks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.netty.channel.embedded.EmbeddedChannel;

import me.cydarix.jettunified.ConsoleSession;
import me.cydarix.jettunified.modules.jettlinks.api.PacketDirection;
import me.cydarix.jettunified.modules.jettlinks.api.PacketEvent;
import me.cydarix.jettunified.modules.jettlinks.api.PacketListenerAdapter;
import me.cydarix.jettunified.modules.jettlinks.api.PacketPriority;
import me.cydarix.jettunified.modules.jettlinks.api.PacketType;

import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JettLinksTest {
    @TempDir
    File serverFolder;

    /** What the listeners were handed, in order: their names, marked when the packet was already cancelled. */
    private final List<String> seen = new ArrayList<>();

    /**
     * Both directions go through one recording path: onPacketSend forwards to onPacketReceive, so
     * a listener registered for either direction logs the same way.
     */
    private final class Recorder extends PacketListenerAdapter {
        private final String name;
        private final Consumer<PacketEvent> action;

        Recorder(ConsoleSession console, String name, PacketPriority priority, Consumer<PacketEvent> action) {
            // The priority passed here is what the manager orders listeners by, as the priority
            // test shows.
            super(console.plugin(), priority);
            this.name = name;
            this.action = action;
        }

        @Override
        public void onPacketSend(PacketEvent e) {
            onPacketReceive(e);
        }

        @Override
        public void onPacketReceive(PacketEvent e) {
            // The cancelled mark is read before the action runs. A listener that cancels is
            // therefore logged plain, and only the listeners after it show the mark.
            seen.add(name + (e.isCancelled() ? " (cancelled)" : ""));
            action.accept(e);
        }
    }

    /**
     * Registers a new Recorder with the module's packet manager, passing the varargs types on, so
     * one listener can cover several packet types.
     */
    private void listen(ConsoleSession console, String name, PacketPriority priority, Consumer<PacketEvent> action,
                               PacketDirection direction, PacketType... types) {
        console.plugin().getJettLinksModule().getPacketManager()
                .addListener(new Recorder(console, name, priority, action), direction, types);
    }

    private static ServerGamePacketListenerImpl steve() {
        // Bukkit.getPlayer returns null when Steve is not online, and getHandle then fails, so
        // each caller needs Steve joined first.
        return ((CraftPlayer) Bukkit.getPlayer("Steve")).getHandle().connection;
    }

    private static EmbeddedChannel steveChannel() {
        // The cast holds only while the session gives players Netty's EmbeddedChannel. Its
        // readOutbound and writeInbound then let the tests inspect traffic with no socket.
        return (EmbeddedChannel) steve().connection.channel;
    }

    @Test
    void listenersSeeOnlyTheirTypesAndDirection() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "tick");
            // There are two listeners per direction. Only "animation out" may fire for an outbound
            // animation and only "chat in" for an inbound chat, so a wrong type or direction match
            // shows up as an extra name.
            listen(console, "animation out", PacketPriority.NORMAL, e -> { }, PacketDirection.OUTBOUND, PacketType.ENTITY_ANIMATION);
            listen(console, "move out", PacketPriority.NORMAL, e -> { }, PacketDirection.OUTBOUND, PacketType.ENTITY_MOVE);
            listen(console, "animation in", PacketPriority.NORMAL, e -> { }, PacketDirection.INBOUND, PacketType.ENTITY_ANIMATION);
            listen(console, "chat in", PacketPriority.NORMAL, e -> { }, PacketDirection.INBOUND, PacketType.CHAT_MESSAGE);

            ClientboundAnimatePacket animation = new ClientboundAnimatePacket(7);
            steve().send(animation);
            assertEquals(List.of("animation out"), seen);
            // assertSame proves the very packet object that was sent reached the channel
            // untouched.
            assertSame(animation, steveChannel().readOutbound());

            // Cleared so the inbound check sees only the names logged for the chat packet.
            seen.clear();
            ServerboundChatPacket chat = new ServerboundChatPacket();
            steveChannel().writeInbound(chat);
            assertEquals(List.of("chat in"), seen);
            assertSame(chat, steveChannel().readInbound());
        }
    }

    @Test
    void aPacketTypeNamedTwiceReachesTheListenersOfBothNames() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "tick");
            // PLAYER_INFO and TAB_LIST both match ClientboundPlayerInfoUpdatePacket. Both
            // listeners are NORMAL, and they are expected in the order they were added.
            listen(console, "player info", PacketPriority.NORMAL, e -> { }, PacketDirection.OUTBOUND, PacketType.PLAYER_INFO);
            listen(console, "tab list", PacketPriority.NORMAL, e -> { }, PacketDirection.OUTBOUND, PacketType.TAB_LIST);
            steve().send(new ClientboundPlayerInfoUpdatePacket());
            assertEquals(List.of("player info", "tab list"), seen);
        }
    }

    @Test
    void listenersRunByPriorityAndMonitorSeesCancelledPackets() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "tick");
            // The listeners are registered in a shuffled order. A result sorted from LOWEST up to
            // MONITOR can then come only from the priority, not from the order of registration.
            for (PacketPriority priority : List.of(PacketPriority.MONITOR, PacketPriority.HIGHEST, PacketPriority.NORMAL,
                    PacketPriority.HIGH, PacketPriority.LOWEST, PacketPriority.LOW)) {
                Consumer<PacketEvent> action = priority == PacketPriority.HIGH ? PacketEvent::cancel : e -> { };
                listen(console, priority.name(), priority, action, PacketDirection.OUTBOUND, PacketType.ENTITY_ANIMATION);
            }
            steve().send(new ClientboundAnimatePacket(7));
            // Only HIGH cancels. LOWEST to NORMAL run before it and log plain, HIGHEST is skipped
            // once the packet is cancelled, and MONITOR still runs and logs the cancelled mark.
            assertEquals(List.of("LOWEST", "LOW", "NORMAL", "HIGH", "MONITOR (cancelled)"), seen);
        }
    }

    @Test
    void cancelledPacketsAreNeitherWrittenNorRead() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "tick");
            listen(console, "canceller", PacketPriority.NORMAL, PacketEvent::cancel, PacketDirection.OUTBOUND, PacketType.ENTITY_ANIMATION);
            // Both listeners share one name, so the list just counts two calls. The two null reads
            // below show that neither packet reached the channel's buffers.
            listen(console, "canceller", PacketPriority.NORMAL, PacketEvent::cancel, PacketDirection.INBOUND, PacketType.CHAT_MESSAGE);
            steve().send(new ClientboundAnimatePacket(7));
            steveChannel().writeInbound(new ServerboundChatPacket());
            assertEquals(List.of("canceller", "canceller"), seen);
            assertNull(steveChannel().readOutbound());
            assertNull(steveChannel().readInbound());
        }
    }

    @Test
    void aListenerMaySwapThePacket() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "tick");
            ClientboundAnimatePacket swapped = new ClientboundAnimatePacket(8);
            // setHandle replaces the wrapped packet. The channel then holds only the swapped
            // animation 8, and the second null read shows the original 7 was not written as well.
            listen(console, "swapper", PacketPriority.NORMAL, e -> e.getPacket().setHandle(swapped),
                    PacketDirection.OUTBOUND, PacketType.ENTITY_ANIMATION);
            steve().send(new ClientboundAnimatePacket(7));
            assertSame(swapped, steveChannel().readOutbound());
            assertNull(steveChannel().readOutbound());
        }
    }

    @Test
    void aPlayerIsInterceptedAgainAfterRejoining() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // Steve quits and rejoins before the listener is added, so the packet is caught on his
            // second connection.
            console.type("join Steve", "tick", "quit Steve", "join Steve", "tick");
            listen(console, "animation out", PacketPriority.NORMAL, e -> { }, PacketDirection.OUTBOUND, PacketType.ENTITY_ANIMATION);
            steve().send(new ClientboundAnimatePacket(7));
            assertEquals(List.of("animation out"), seen);
        }
    }

    @Test
    void aPluginReloadInterceptsOnlinePlayersAgain() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "tick");
            // The plugin is disabled and enabled while Steve stays online, with one tick before
            // listening. The send must still be seen, so players already connected are hooked
            // again.
            Bukkit.getPluginManager().disablePlugin(console.plugin());
            Bukkit.getPluginManager().enablePlugin(console.plugin());
            console.type("tick");
            listen(console, "animation out", PacketPriority.NORMAL, e -> { }, PacketDirection.OUTBOUND, PacketType.ENTITY_ANIMATION);
            steve().send(new ClientboundAnimatePacket(7));
            assertEquals(List.of("animation out"), seen);
        }
    }
}
