/*
 * Renames the item in the sender's main hand. All arguments are joined into one string, checked
 * for length and parsed as MiniMessage markup. The result is set as the display name through the
 * item meta, which is then written back to the hand slot. Tab completion never offers suggestions.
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemNameCommand extends BaseCommand {

    /**
     * This limit is counted on the trimmed raw markup text, tags included.
     */
    private static final int MAX_LENGTH = 100;
    private final AdminToolsModule module;

    public ItemNameCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "itemname");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.itemname";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isItemNameEnabled()) {
            module.sendMessage(sender, "itemname-disabled");
            return true;
        }

        if (args.length == 0) {
            module.sendMessage(sender, "itemname-usage");
            return true;
        }

        Player player = (Player) sender;
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            module.sendMessage(sender, "itemname-empty");
            return true;
        }

        // Every argument is part of the name, so "/itemname <gold>Old Sword" parses "<gold>Old
        // Sword".
        String raw = String.join(" ", args).trim();
        // Blank input after trimming is refused, as is anything longer than 100 characters.
        if (raw.isEmpty() || raw.length() > MAX_LENGTH) {
            module.sendMessage(sender, "itemname-invalid");
            return true;
        }

        ItemMeta meta = held.getItemMeta();
        if (meta == null) {
            module.sendMessage(sender, "itemname-failed");
            return true;
        }

        // Tags are parsed rather than stored as written, so the name shows styled text instead of
        // the literal markup.
        meta.displayName(MiniMessage.miniMessage().deserialize(raw));
        held.setItemMeta(meta);
        player.getInventory().setItemInMainHand(held);
        module.sendMessage(sender, "itemname-success");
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
