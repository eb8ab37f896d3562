package me.cydarix.jettunified.modules.jettlinks.api;

import java.util.Collections;
import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * Abstract base class for convenience — stores the owning plugin and priority
 * and provides no-op callbacks.
 *
 * <h3>Usage:</h3>
 * <pre>
 *   public class MyPacketListener extends PacketListenerAdapter {
 *
 *       public MyPacketListener(Plugin plugin) {
 *           super(plugin, PacketPriority.HIGH);
 *       }
 *
 *       @Override
 *       public void onPacketSend(PacketEvent e) {
 *           // handle...
 *       }
 *
 *       @Override
 *       public void onPacketReceive(PacketEvent e) {
 *           // handle...
 *       }
 *   }
 * </pre>
 */
public abstract class PacketListenerAdapter implements PacketListener {

    protected final Plugin plugin;
    protected final PacketPriority priority;

    /**
     * Defaults to NORMAL priority.
     */
    protected PacketListenerAdapter(Plugin plugin) {
        this(plugin, PacketPriority.NORMAL);
    }

    protected PacketListenerAdapter(Plugin plugin, PacketPriority priority) {
        this.plugin = plugin;
        this.priority = priority;
    }

    /**
     * Both callbacks are no-ops, so a subclass only overrides the direction it handles.
     */
    @Override
    public void onPacketSend(PacketEvent e) {
        // No-op — override if you register for SEND types
    }

    @Override
    public void onPacketReceive(PacketEvent e) {
        // No-op — override if you register for RECEIVE types
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public PacketPriority getPriority() {
        return priority;
    }

    @Override
    public Set<PacketType> getSendTypes() {
        // Returns an immutable empty set. Override it to declare the handled types.
        return Collections.emptySet();
    }

    @Override
    public Set<PacketType> getReceiveTypes() {
        return Collections.emptySet();
    }
}
