/*
 * Sends a private message to a named online player. It checks the name, records that player as the
 * sender's reply target, then passes the remaining words to an inner ReplyCommand that sends them.
 * The inner command is built with the same command name, so /msg, /tell and /w each get their own.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Arrays;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /msg, /tell and /w: names whom to answer, then sends the text as /reply does (ignores and vanish respected). */
public class MsgCommand extends BaseCommand {
    private final AdminToolsModule module;
    private final ReplyCommand reply;

    public MsgCommand(JettUnified plugin, AdminToolsModule module, String name) {
        super(plugin, name);
        this.module = module;
        this.reply = new ReplyCommand(plugin, module, name);
    }

    @Override
    public String getPermission() {
        return "jettunified.msg";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isMsgEnabled()) {
            module.sendMessage(sender, "msg-disabled");
            return true;
        }
        // Two arguments are the minimum: the player name and at least one word of message.
        if (args.length < 2) {
            module.sendMessage(sender, "msg-usage", "label", label);
            return true;
        }

        Player player = (Player) sender;
        Player target = Bukkit.getPlayer(args[0]);
        // With no VanishManager instance, any online player found by name counts as targetable. A
        // player the sender may not target gets the same not-found reply as an absent player.
        me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
        if (target == null || (vm != null && !vm.isTargetable(sender, target))) {
            module.sendMessage(sender, "msg-player-not-found", "player", args[0]);
            return true;
        }
        if (target.equals(player)) {
            module.sendMessage(sender, "msg-self");
            return true;
        }

        module.setReplyTarget(player.getUniqueId(), target.getUniqueId());
        // The message starts after the name: for "/msg Steve hi there", ReplyCommand receives
        // ["hi", "there"].
        return reply.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
    }
}
