/*
 * Teleports the sending player to the spawn location of the world named in the first argument. It
 * first checks the module toggle, the argument count and that the world exists, and reports each
 * outcome through keyed module messages. Tab completion lists every loaded world name.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WorldCommand extends BaseCommand {

    private final AdminToolsModule module;

    public WorldCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "world");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.world";
    }

    @Override
    protected boolean requiresPlayer() {
        // The command is player-only, and the cast to Player in execute relies on this.
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isWorldEnabled()) {
            module.sendMessage(sender, "world-disabled");
            return true;
        }

        if (args.length < 1) {
            module.sendMessage(sender, "world-usage");
            return true;
        }

        // The lookup uses the world's name, and null leads to world-not-found.
        World world = Bukkit.getWorld(args[0]);
        if (world == null) {
            module.sendMessage(sender, "world-not-found");
            return true;
        }

        Player player = (Player) sender;
        player.teleport(world.getSpawnLocation());
        // The confirmation uses the world's own name, not the typed argument.
        module.sendMessage(sender, "world-success", "world", world.getName());
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) return Collections.emptyList();
        if (args.length == 1) {
            // Names are not filtered by what was typed, so every loaded world is offered.
            return Bukkit.getWorlds().stream()
                .map(World::getName)
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
