/*
 * Sets the player's fly speed or walk speed on a 1 to 10 scale. Fly speed is chosen only if the
 * player is flying at that moment. With no argument, the module's default speed is used.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SpeedCommand extends BaseCommand {
    private final AdminToolsModule module;

    public SpeedCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "speed");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.speed";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    /** /speed [1-10]: the flying speed while flying, else the walking speed; 2 is vanilla walking, 1 vanilla flying. */
    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isSpeedEnabled()) {
            module.sendMessage(sender, "speed-disabled");
            return true;
        }
        int speed;
        try {
            speed = args.length == 0 ? module.getDefaultSpeed() : Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            // Text that is not a number becomes -1, so it fails the range check below.
            speed = -1;
        }
        // Extra arguments are rejected even when the first is valid, for example "/speed 5 x".
        if (args.length > 1 || speed < 1 || speed > 10) {
            module.sendMessage(sender, "speed-invalid");
            return true;
        }
        Player player = (Player) sender;
        if (player.isFlying()) {
            // The scale is divided by 10: 5 becomes 0.5f, and 10 gives 1.0f, the highest speed
            // Bukkit accepts.
            player.setFlySpeed(speed / 10f);
            module.sendMessage(sender, "speed-fly", "speed", String.valueOf(speed));
        } else {
            player.setWalkSpeed(speed / 10f);
            module.sendMessage(sender, "speed-walk", "speed", String.valueOf(speed));
        }
        return true;
    }
}
