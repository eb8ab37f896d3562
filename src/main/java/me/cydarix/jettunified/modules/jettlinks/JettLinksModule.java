package me.cydarix.jettunified.modules.jettlinks;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.jettlinks.api.PacketManager;
import me.cydarix.jettunified.modules.jettlinks.core.PacketManagerImpl;

import org.bukkit.Bukkit;

/**
 * JettLinks Module — Packet Framework.
 *
 * <p>Owns the {@link PacketManager} and controls its lifecycle.</p>
 */
public class JettLinksModule {

    private static JettLinksModule instance;

    private final JettUnified plugin;
    private PacketManagerImpl packetManager;
    private boolean enabled = false;

    public JettLinksModule(JettUnified plugin) {
        this.plugin = plugin;
        // Each construction overwrites the static instance, so getInstance returns the most
        // recently constructed module, or null before any module exists.
        instance = this;
    }

    /**
     * Enable the JettLinks packet framework by creating and enabling the packet manager.
     * Does nothing if already enabled.
     */
    public void enable() {
        if (enabled) return;

        // A new manager is built on every enable, because disable drops the old one.
        packetManager = new PacketManagerImpl(plugin);
        packetManager.enable();

        enabled = true;
        Bukkit.getLogger().info("[JettLinks] Packet framework enabled");
    }

    public void disable() {
        if (!enabled) return;

        if (packetManager != null) {
            packetManager.disable();
            // Clearing the field means getPacketManager returns null while the module is disabled.
            packetManager = null;
        }

        enabled = false;
        Bukkit.getLogger().info("[JettLinks] Packet framework disabled");
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get the packet manager for registering listeners and sending raw packets.
     * Null while the module is disabled.
     */
    public PacketManager getPacketManager() {
        return packetManager;
    }

    /**
     * Get the singleton instance.
     */
    public static JettLinksModule getInstance() {
        return instance;
    }
}
