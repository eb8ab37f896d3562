/*
 * Saves the calling player's current location as a named home. execute validates the name, then
 * refuses to replace an existing home unless homes.overwrite-existing is true. The per-player
 * limit is enforced only for new names, after which saveHome writes the location.
 */
package me.cydarix.jettunified.modules.homes;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetHomeCommand extends BaseCommand {
    private final HomeModule module;

    public SetHomeCommand(JettUnified plugin, HomeModule module) {
        super(plugin, "sethome");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.sethome";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        // With no argument, the home is named "home".
        String homeName = args.length > 0 ? args[0] : "home";

        // Validate home name
        if (homeName.contains(".") || homeName.contains(":") || homeName.contains(" ")) {
            module.sendMessage(player, "messages.home-invalid-name");
            return true;
        }

        // Check if home already exists (for overwrite check)
        if (module.homeExists(player.getUniqueId(), homeName)) {
            if (!module.getModuleConfig().getBoolean("homes.overwrite-existing", false)) {
                module.sendMessage(player, "messages.home-already-exists", "name", homeName);
                return true;
            }
        }

        // Check home limit (excluding overwrite)
        boolean isOverwrite = module.homeExists(player.getUniqueId(), homeName) &&
                module.getModuleConfig().getBoolean("homes.overwrite-existing", false);

        if (!isOverwrite) {
            int maxHomes = module.getMaxHomes(player);
            int currentHomes = module.getPlayerHomes(player.getUniqueId()).size();

            if (currentHomes >= maxHomes) {
                module.sendMessage(player, "messages.home-limit-reached", "limit", String.valueOf(maxHomes));
                return true;
            }
        }

        // Save home
        module.saveHome(player.getUniqueId(), homeName, player.getLocation());
        module.sendMessage(player, "messages.sethome-success", "name", homeName);
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
