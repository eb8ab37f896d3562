/*
 * Toggles flight for the sending player when the module's fly toggle is on. Creative-mode players
 * are refused unless the module allows creative flying. The new state is the inverse of the
 * player's current allow-flight flag, and the reply key follows that state.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class FlyCommand extends BaseCommand {

    private final AdminToolsModule module;

    public FlyCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "fly");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.fly";
    }

    @Override
    protected boolean requiresPlayer() {
        // execute casts the sender to Player without a check, so this must remain true.
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isFlyEnabled()) {
            module.sendMessage(sender, "fly-disabled");
            return true;
        }

        Player player = (Player) sender;
        // Only creative mode is blocked by this setting; other game modes go straight to the
        // toggle.
        if (player.getGameMode() == GameMode.CREATIVE && !module.allowCreativeFly()) {
            module.sendMessage(sender, "fly-creative-blocked");
            return true;
        }

        // The allow-flight flag is the stored state, so a player without it gains it and a player
        // with it loses it.
        boolean enabled = !player.getAllowFlight();
        player.setAllowFlight(enabled);
        if (enabled) {
            // setFlying is called only when enabling, so the player is lifted into flight at once;
            // turning flight off is left to setAllowFlight(false).
            player.setFlying(true);
        }
        module.sendMessage(sender, enabled ? "fly-enabled" : "fly-disabled");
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
