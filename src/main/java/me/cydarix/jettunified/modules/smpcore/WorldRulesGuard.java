/*
 * Decides whether a teleport destination lies in a dimension that the world rules feature has
 * switched off, and tells the player why if so. Both public entry points go through
 * blockedMessage, which returns null for allowed and a MiniMessage string for blocked. A missing
 * plugin, module manager, smpcore module or feature manager therefore allows the teleport.
 * checkTeleport sends the refusal through the feature manager's feedback method when it can reach
 * one, otherwise straight to the player.
 */
package me.cydarix.jettunified.modules.smpcore;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.Module;
import me.cydarix.jettunified.modules.smpcore.managers.FeatureManager;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Helper that prevents teleporting into disabled world-rule destinations.
 */
public final class WorldRulesGuard {

    /**
     * Private constructor keeps this a static-only holder.
     */
    private WorldRulesGuard() {}

    public static boolean isTeleportAllowed(JettUnified plugin, Location destination) {
        return blockedMessage(plugin, destination) == null;
    }

    public static boolean checkTeleport(JettUnified plugin, Player player, Location destination) {
        // An absent or offline player gets false before any rule lookup, even when the destination
        // itself would be allowed.
        if (player == null || !player.isOnline()) return false;

        String message = blockedMessage(plugin, destination);
        if (message == null) return true;

        FeatureManager fm = featureManager(plugin);
        if (fm != null) {
            fm.sendFeedback(player, message);
        } else {
            player.sendMessage(MiniMessage.miniMessage().deserialize(message));
        }
        return false;
    }

    private static FeatureManager featureManager(JettUnified plugin) {
        // Follows the same module lookup chain as blockedMessage, but yields null at the first
        // missing link instead of a decision.
        if (plugin == null || plugin.getModuleManager() == null) return null;
        Module module = plugin.getModuleManager().getModule("smpcore");
        if (module instanceof SMPCoreModule smpCore && smpCore.isEnabled()) {
            return smpCore.getFeatureManager();
        }
        return null;
    }

    private static String blockedMessage(JettUnified plugin, Location destination) {
        // Each missing piece maps to null, which callers read as allowed, not blocked.
        if (plugin == null || destination == null || destination.getWorld() == null) return null;
        if (plugin.getModuleManager() == null) return null;

        Module module = plugin.getModuleManager().getModule("smpcore");
        if (!(module instanceof SMPCoreModule smpCore) || !smpCore.isEnabled()) return null;

        FeatureManager fm = smpCore.getFeatureManager();
        // The whole worldrules module must be on before its rule flags count, so a portal rule
        // left enabled while the module is off blocks nothing.
        if (fm == null || !fm.isModuleEnabledDirect("worldrules")) return null;

        // Only the environment type is compared, so every NETHER or THE_END world is covered
        // whatever its name, and other environments fall through to null.
        World.Environment env = destination.getWorld().getEnvironment();
        if (env == World.Environment.NETHER && fm.isEnabled(WorldRule.DISABLE_NETHER_PORTAL.path())) {
            return "<red>Nether is currently disabled. You cannot teleport there.</red>";
        }
        if (env == World.Environment.THE_END && fm.isEnabled(WorldRule.DISABLE_END_PORTAL.path())) {
            return "<red>The End is currently disabled. You cannot teleport there.</red>";
        }
        return null;
    }
}
