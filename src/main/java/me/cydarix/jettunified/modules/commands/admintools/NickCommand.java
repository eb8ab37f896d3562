/*
 * Sets or clears the sender's nickname in three steps: the name is saved in the social store, set
 * as the player's display name, and passed to Nicknames.refresh so that the tab list shows it too.
 * The argument off, in any case, resets the sender to their real name. Any other argument must be
 * 3 to 16 letters, digits or underscores. It must also not be the name of a different player who
 * is online or has played before.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class NickCommand extends BaseCommand {
    private final AdminToolsModule module;

    public NickCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "nick");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.nick";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isNickEnabled()) {
            module.sendMessage(sender, "nick-disabled");
            return true;
        }
        if (args.length != 1) {
            module.sendMessage(sender, "nick-usage");
            return true;
        }

        Player player = (Player) sender;
        if (args[0].equalsIgnoreCase("off")) {
            // Storing null clears the nickname. The display name is set before refresh because
            // refresh copies it into the tab list when tab formatting is off.
            module.getSocialStore().setNick(player.getUniqueId(), null);
            player.displayName(Component.text(player.getName()));
            Nicknames.refresh(getPlugin(), player);
            module.sendMessage(sender, "nick-reset");
            return true;
        }

        String nick = args[0];
        // The whole argument must match; for example, Bob_1 passes, while ab (too short) or a name
        // with a dash fails.
        if (!nick.matches("[A-Za-z0-9_]{3,16}")) {
            module.sendMessage(sender, "nick-invalid");
            return true;
        }
        // Nobody may take the name of another player who has played here.
        OfflinePlayer named = Bukkit.getOfflinePlayer(nick);
        // The check passes when the name resolves to the sender's own UUID, so a player may still
        // use their real name.
        if ((named.hasPlayedBefore() || named.isOnline()) && !named.getUniqueId().equals(player.getUniqueId())) {
            module.sendMessage(sender, "nick-taken", "nick", nick);
            return true;
        }

        module.getSocialStore().setNick(player.getUniqueId(), nick);
        player.displayName(Component.text(nick));
        Nicknames.refresh(getPlugin(), player);
        module.sendMessage(sender, "nick-success", "nick", nick);
        return true;
    }
}
