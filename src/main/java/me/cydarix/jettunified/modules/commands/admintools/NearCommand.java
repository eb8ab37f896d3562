/*
 * Lists the other players in the sender's world within a radius, nearest first, with each distance
 * rounded to whole blocks. The radius defaults to 200 when no argument is given. Players the
 * vanish manager says the sender cannot see are left out, and every player counts as visible when
 * no manager exists.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.vanish.VanishManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class NearCommand extends BaseCommand {
    private static final int DEFAULT_RADIUS = 200;

    private final AdminToolsModule module;

    public NearCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "near");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.near";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    /** /near [radius]: the players of the same world within the radius, nearest first, but those the sender cannot see. */
    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isNearEnabled()) {
            module.sendMessage(sender, "near-disabled");
            return true;
        }
        int radius;
        try {
            radius = args.length == 0 ? DEFAULT_RADIUS : Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            // Text that is not a number becomes 0, so the range check below rejects it with the
            // same message it uses for zero or a negative radius.
            radius = 0;
        }
        if (radius < 1) {
            module.sendMessage(sender, "near-invalid");
            return true;
        }
        Player player = (Player) sender;
        VanishManager vm = VanishManager.getInstance();
        List<Player> near = new ArrayList<>();
        for (Player other : player.getWorld().getPlayers()) {
            // Only players from the sender's own world are walked, so Location.distance is never
            // called across worlds, where it throws. The reference check drops the sender from the
            // list.
            if (other != player && (vm == null || vm.canSee(player, other))
                    && other.getLocation().distance(player.getLocation()) <= radius) {
                near.add(other);
            }
        }
        if (near.isEmpty()) {
            module.sendMessage(sender, "near-none", "radius", String.valueOf(radius));
            return true;
        }
        // Distances are computed again for the sort and for the labels. For example, a player 12.6
        // blocks away is shown as "Name (13m)" because Math.round rounds 12.6 to 13.
        near.sort(Comparator.comparingDouble(other -> other.getLocation().distance(player.getLocation())));
        module.sendMessage(sender, "near-list", "players", near.stream()
                .map(other -> other.getName() + " (" + Math.round(other.getLocation().distance(player.getLocation())) + "m)")
                .collect(Collectors.joining(", ")));
        return true;
    }
}
