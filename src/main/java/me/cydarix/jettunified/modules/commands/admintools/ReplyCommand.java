/*
 * Handles a player's reply to whoever they last exchanged private messages with, tracked per
 * player in the module. Execution runs through a chain of early exits: feature toggle, argument
 * count, stored target presence and online state, vanish targetability, ignore status and message
 * length. Only after all pass does it send formatted copies to both parties. It then records each
 * as the other's reply target.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ReplyCommand extends BaseCommand {
    private final AdminToolsModule module;

    public ReplyCommand(JettUnified plugin, AdminToolsModule module, String name) {
        super(plugin, name);
        this.module = module;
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

        if (args.length < 1) {
            module.sendMessage(sender, "reply-usage");
            return true;
        }

        // The cast relies on requiresPlayer returning true, so console senders should never reach
        // this point.
        Player player = (Player) sender;
        Player target = module.getReplyTarget(player.getUniqueId());

        // A stored target who has since gone offline gets the same response as having no target at
        // all.
        if (target == null || !target.isOnline()) {
            module.sendMessage(sender, "reply-none");
            return true;
        }

        me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
        // A target the vanish manager reports as not targetable gets the same "reply-none" message
        // as a missing target, so the two cases look identical to the sender.
        if (vm != null && !vm.isTargetable(sender, target)) {
            module.sendMessage(sender, "reply-none");
            return true;
        }

        // The target's id is passed first and the sender's second.
        if (module.getSocialStore().isIgnoring(target.getUniqueId(), player.getUniqueId())) {
            module.sendMessage(sender, "msg-ignored");
            return true;
        }

        // Arguments are rejoined with single spaces, so ["hi","there"] becomes "hi there" (8
        // chars). Arguments that are all empty strings trim to "" and are rejected below.
        String message = String.join(" ", args).trim();
        if (message.isEmpty() || message.length() > 500) {
            module.sendMessage(sender, "msg-invalid");
            return true;
        }

        MiniMessage miniMessage = MiniMessage.miniMessage();
        // The player-typed text and both names are escaped, so any MiniMessage tags they contain
        // show as literal text rather than styling.
        String safe = miniMessage.escapeTags(message);
        target.sendMessage(miniMessage.deserialize("<gray>[" + miniMessage.escapeTags(player.getName()) + " <white>-></white> me]</gray> <white>" + safe + "</white>"));
        sender.sendMessage(miniMessage.deserialize("<gray>[me <white>-></white> " + miniMessage.escapeTags(target.getName()) + "]</gray> <white>" + safe + "</white>"));
        // Pointing both players at each other lets either one use reply next.
        module.setReplyTarget(player.getUniqueId(), target.getUniqueId());
        module.setReplyTarget(target.getUniqueId(), player.getUniqueId());
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Both paths return an empty list, so no suggestions are ever offered.
        if (!sender.hasPermission(getPermission())) return Collections.emptyList();
        return Collections.emptyList();
    }
}
