/*
 * Toggles vanish for the calling player, or for a named player when the sender has the "others"
 * permission. It delegates the state change to the vanish module's manager and then reads the new
 * state back to pick the reply message. Tab completion offers online player names only to senders
 * who may vanish others.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.List;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.vanish.VanishManager;
import me.cydarix.jettunified.modules.vanish.VanishModule;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VanishCommand extends BaseCommand {
    private final VanishModule vanishModule;

    public VanishCommand(JettUnified plugin, VanishModule vanishModule) {
        super(plugin, "vanish");
        this.vanishModule = vanishModule;
    }

    @Override
    public String getPermission() {
        return "jettunified.command.vanish";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!vanishModule.isVanishEnabled()) {
            vanishModule.sendMessage(sender, "vanish-disabled");
            return true;
        }

        Player player = (Player) sender;
        VanishManager vm = vanishModule.getVanishManager();

        // Without the others permission, any argument is ignored and the sender toggles themselves
        // instead of getting an error.
        if (args.length > 0 && sender.hasPermission("jettunified.command.vanish.others")) {
            Player target = Bukkit.getPlayer(args[0]);
            // Unlike tphere, this lookup does not hide vanished players, so a vanished player can
            // be toggled by name.
            if (target == null) {
                vanishModule.sendMessage(sender, "player-not-found");
                return true;
            }
            // The state is read after toggling, so the message reflects the result rather than
            // assuming the toggle flipped it.
            vm.toggle(target);
            if (vm.isVanished(target)) {
                vanishModule.sendMessage(sender, "vanish-target-enabled", "player", target.getName());
            } else {
                vanishModule.sendMessage(sender, "vanish-target-disabled", "player", target.getName());
            }
            return true;
        }

        // The self-toggle reply uses separate keys from the target replies and does not name a
        // player.
        vm.toggle(player);
        if (vm.isVanished(player)) {
            vanishModule.sendMessage(sender, "vanish-enabled");
        } else {
            vanishModule.sendMessage(sender, "vanish-disabled-toggled");
        }
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions appear only for the first argument and only with the others permission.
        // Everyone else gets an empty list.
        if (args.length == 1 && sender.hasPermission("jettunified.command.vanish.others")) {
            // Both the typed text and the names are lowercased with the default locale, so
            // matching ignores case. For example "st" matches "Steve".
            String partial = args[0].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        return List.of();
    }
}
