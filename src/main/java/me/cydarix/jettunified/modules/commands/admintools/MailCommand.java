/*
 * Handles a mail command with three actions, chosen by the first argument and stored through the
 * module's social store. The read action lists the sender's stored mail, clear empties it, and
 * send stores a text for another player. Read and clear take no further arguments, and send needs
 * a recipient and at least one word; any other input gets the usage message. Sending is refused
 * when the recipient is unknown, when the recipient ignores the sender, or when the text is over
 * 500 characters. A recipient who is online is told their unread count.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Arrays;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /mail send &lt;player&gt; &lt;text&gt;, /mail read, /mail clear: messages kept until read, for players online or not. */
public class MailCommand extends BaseCommand {
    private final AdminToolsModule module;

    public MailCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "mail");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.mail";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isMailEnabled()) {
            module.sendMessage(sender, "mail-disabled");
            return true;
        }
        Player player = (Player) sender;
        // With no arguments the action is empty, which matches no branch and ends at the usage
        // message.
        String action = args.length > 0 ? args[0].toLowerCase() : "";
        if (action.equals("read") && args.length == 1) {
            List<String> mail = module.getSocialStore().readMail(player.getUniqueId());
            if (mail.isEmpty()) {
                module.sendMessage(sender, "mail-empty");
                return true;
            }
            module.sendMessage(sender, "mail-header", "count", String.valueOf(mail.size()));
            for (String line : mail) {
                // Tags in each stored line are escaped, so that mail text shows as written and is
                // not read as MiniMessage formatting.
                module.sendMessage(sender, "mail-line", "mail", MiniMessage.miniMessage().escapeTags(line));
            }
            return true;
        }
        if (action.equals("clear") && args.length == 1) {
            module.getSocialStore().clearMail(player.getUniqueId());
            module.sendMessage(sender, "mail-cleared");
            return true;
        }
        if (!action.equals("send") || args.length < 3) {
            module.sendMessage(sender, "mail-usage");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            module.sendMessage(sender, "mail-player-not-found", "player", args[1]);
            return true;
        }
        // The recipient is passed first here, so the mail is blocked when the recipient ignores
        // the sender.
        if (module.getSocialStore().isIgnoring(target.getUniqueId(), player.getUniqueId())) {
            module.sendMessage(sender, "msg-ignored");
            return true;
        }
        // Every argument after the name is joined with single spaces; for example, send Alex hi
        // there stores "hi there".
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        if (text.length() > 500) {
            module.sendMessage(sender, "msg-invalid");
            return true;
        }
        module.getSocialStore().addMail(target.getUniqueId(), player.getName(), text);
        module.sendMessage(sender, "mail-sent", "player", target.getName());
        if (target.getPlayer() != null) {
            // The count is read after addMail, so it includes the mail just sent.
            module.sendMessage(target.getPlayer(), "mail-notify", "count",
                    String.valueOf(module.getSocialStore().countUnread(target.getUniqueId())));
        }
        return true;
    }
}
