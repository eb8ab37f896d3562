/*
 * Reports which way the player faces by rounding the yaw to whole degrees and then to the nearest
 * of eight 45-degree sectors.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /compass: the way the player faces, as one of eight directions, and the yaw. */
public class CompassCommand extends BaseCommand {
    /** From south (yaw 0) clockwise, as Minecraft measures yaw. */
    private static final String[] DIRECTIONS = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};

    private final AdminToolsModule module;

    public CompassCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "compass");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.compass";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isCompassEnabled()) {
            module.sendMessage(sender, "compass-disabled");
            return true;
        }
        float yaw = ((Player) sender).getLocation().getYaw();
        // floorMod maps a negative yaw into 0 to 359, e.g. -100 becomes 260, which rounds to
        // sector 6, "E".
        int degrees = Math.floorMod(Math.round(yaw), 360);
        // The sector index is wrapped with floorMod 8 because angles near 360 round up to 8, e.g.
        // 350 / 45 is about 7.78, which rounds to 8 and wraps to 0, "S".
        sendMessage(sender, module.getMessage("compass-success"),
                "direction", DIRECTIONS[Math.floorMod(Math.round(degrees / 45f), 8)],
                "yaw", String.valueOf(degrees));
        return true;
    }
}
