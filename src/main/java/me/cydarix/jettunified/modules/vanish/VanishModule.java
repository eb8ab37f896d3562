package me.cydarix.jettunified.modules.vanish;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.BaseModule;
import me.cydarix.jettunified.modules.commands.admintools.VanishCommand;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;

/**
 * Vanish Module
 *
 * Provides vanish functionality allowing staff to become invisible to other players.
 */
public class VanishModule extends BaseModule {

    private VanishManager vanishManager;
    private VanishPlayerListener playerListener;
    private VanishPacketListener packetListener;

    public VanishModule(JettUnified plugin) {
        super(plugin, "vanish", false);
        setDisplayName("Vanish");
        setPermission("jettunified.command.vanish");
    }

    @Override
    protected void onEnable() {
        // Initialize vanish manager
        vanishManager = new VanishManager(plugin);

        // Register player listener for Bukkit events
        playerListener = new VanishPlayerListener(vanishManager);
        Bukkit.getPluginManager().registerEvents(playerListener, plugin);

        // Track entity IDs of online players that are already vanished.
        for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
            if (vanishManager.isVanished(p)) {
                VanishPacketListener.trackPlayerEntityId(p.getUniqueId(), p.getEntityId());
            }
        }

        // Register outbound packet listener via JettLinks PacketManager
        me.cydarix.jettunified.modules.jettlinks.JettLinksModule jettLinks = plugin.getJettLinksModule();
        // Packet filtering is registered only when JettLinks is enabled and its PacketManager is
        // active. Otherwise only Bukkit-level hiding from the manager applies.
        if (jettLinks != null && jettLinks.isEnabled()) {
            me.cydarix.jettunified.modules.jettlinks.api.PacketManager packetManager = jettLinks.getPacketManager();
            if (packetManager != null && packetManager.isActive()) {
                packetListener = new VanishPacketListener(plugin);

                // Only outbound packets of these types are passed to the listener. A type not
                // listed here is never filtered.
                packetManager.addListener(packetListener,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketDirection.OUTBOUND,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.BLOCK_EVENT,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.BLOCK_UPDATE,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.SOUND,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.ENTITY_SOUND,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.SPAWN_ENTITY,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.ENTITY_METADATA,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.ENTITY_EQUIPMENT,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.ENTITY_ANIMATION,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.ENTITY_STATUS,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.ENTITY_VELOCITY,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.ENTITY_MOVE,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.ENTITY_HEAD_ROTATION,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.MOUNT,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.TEAMS,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.TAB_COMPLETE,
                    me.cydarix.jettunified.modules.jettlinks.api.PacketType.COLLECT);

                plugin.getLogger().info("[Vanish] Outbound packet listeners registered (container tracking via Bukkit event)");
            } else {
                plugin.getLogger().warning("[Vanish] JettLinks PacketManager not active - entity hiding disabled");
            }
        } else {
            plugin.getLogger().warning("[Vanish] JettLinks not enabled - entity hiding disabled");
        }

        // Register commands through CommandManager with aliases
        VanishCommand vanishCommand = new VanishCommand(plugin, this);
        // "v" is registered as an alias, under the same permission as the module.
        plugin.getCommandManager().registerCommand("vanish", vanishCommand, "jettunified.command.vanish", java.util.Collections.singletonList("v"));

        plugin.getLogger().info("[Vanish] Vanish module enabled");
    }

    @Override
    protected void onDisable() {
        // Unregister command
        plugin.getCommandManager().unregisterCommand("vanish");

        // Unregister packet listener
        if (packetListener != null) {
            me.cydarix.jettunified.modules.jettlinks.JettLinksModule jettLinks = plugin.getJettLinksModule();
            if (jettLinks != null && jettLinks.isEnabled()) {
                me.cydarix.jettunified.modules.jettlinks.api.PacketManager packetManager = jettLinks.getPacketManager();
                if (packetManager != null) {
                    packetManager.removeListener(packetListener);
                }
            }
            // Cleared even when JettLinks is gone and removeListener could not be called.
            packetListener = null;
        }

        // Unregister Bukkit listeners
        if (playerListener != null) {
            HandlerList.unregisterAll(playerListener);
            playerListener = null;
        }

        // Clean up all vanish state
        if (vanishManager != null) {
            vanishManager.cleanupAll();
            vanishManager = null;
        }

        plugin.getLogger().info("[Vanish] Vanish module disabled");
    }

    /**
     * Gets the vanish manager.
     *
     * @return VanishManager instance
     */
    public VanishManager getVanishManager() {
        return vanishManager;
    }

    /**
     * Checks if vanish is enabled.
     *
     * @return true if module is enabled
     */
    public boolean isVanishEnabled() {
        return isEnabled();
    }

    /**
     * Gets a message from the module messages, falling back to the key itself.
     *
     * @param key The message key
     * @return The message
     */
    public String getMessage(String key) {
        // A missing key returns the key text itself. A key set to an empty string returns "",
        // which sendMessage treats as "don't send".
        return getMessages().getString(key, key);
    }

    /**
     * Gets a message from the module messages with placeholder support.
     * Replaces {placeholder} with the given value.
     *
     * @param key The message key
     * @param placeholder The placeholder to replace (e.g., "player")
     * @param replacement The replacement value
     * @return Formatted message
     */
    public String getMessage(String key, String placeholder, String replacement) {
        String message = getMessage(key);
        // Every occurrence is replaced, so "{player} vanished" with player "Steve" gives "Steve
        // vanished". Replacement happens before MiniMessage parsing, so tags inside the
        // replacement are parsed as well.
        return message.replace("{" + placeholder + "}", replacement);
    }

    /**
     * Sends a message to a sender if configured.
     *
     * @param sender The recipient
     * @param messageKey The message key
     */
    public void sendMessage(CommandSender sender, String messageKey) {
        String raw = getMessage(messageKey);
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // Module messages are parsed as MiniMessage, not legacy § codes.
        sender.sendMessage(MiniMessage.miniMessage().deserialize(raw));
    }

    /**
     * Sends a message with placeholder support.
     *
     * @param sender The recipient
     * @param messageKey The message key
     * @param placeholder The placeholder to replace
     * @param replacement The replacement value
     */
    public void sendMessage(CommandSender sender, String messageKey, String placeholder, String replacement) {
        String raw = getMessage(messageKey, placeholder, replacement);
        if (raw == null || raw.isEmpty()) {
            return;
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize(raw));
    }
}
