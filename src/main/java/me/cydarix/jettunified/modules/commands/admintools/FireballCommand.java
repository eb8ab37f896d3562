/*
 * Launches a fireball from the sending player's eyes along their look direction and confirms with
 * a message. It only runs when the module's fireball toggle is on. The fireball sets no fire where
 * it lands, and tab completion never offers suggestions.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class FireballCommand extends BaseCommand {

    private final AdminToolsModule module;

    public FireballCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "fireball");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.fireball";
    }

    @Override
    protected boolean requiresPlayer() {
        // execute casts the sender to Player without a check, so this must stay true.
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isFireballEnabled()) {
            module.sendMessage(sender, "fireball-disabled");
            return true;
        }

        Player player = (Player) sender;
        Vector direction = player.getEyeLocation().getDirection();
        // multiply(2) scales the unit look vector in place, giving a launch velocity of length 2
        // in the direction the player faces.
        Fireball fireball = player.launchProjectile(Fireball.class, direction.multiply(2));
        fireball.setIsIncendiary(false);
        // With incendiary off, the yield of 2 sets only the explosion power.
        fireball.setYield(2f);
        module.sendMessage(sender, "fireball-success");
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }
}
