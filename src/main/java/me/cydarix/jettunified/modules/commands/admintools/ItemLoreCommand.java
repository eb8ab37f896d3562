/*
 * Edits the lore lines of the item in the sender's main hand with three actions: add appends a
 * line, set replaces a numbered line and clear removes every line. Line text is joined from the
 * remaining arguments and parsed as MiniMessage markup. The lore is copied into a local list,
 * changed there, then written back through the item meta and the hand slot, so the item stays
 * unchanged unless every check passes.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemLoreCommand extends BaseCommand {

    /**
     * Limits count the raw markup characters, tags included, so "<red>Hi" counts as 7.
     */
    private static final int MAX_LINE_LENGTH = 100;
    /**
     * Only add enforces this cap; set can only replace lines that already exist.
     */
    private static final int MAX_LINES = 20;

    private final AdminToolsModule module;

    public ItemLoreCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "itemlore");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.itemlore";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isItemLoreEnabled()) {
            module.sendMessage(sender, "itemlore-disabled");
            return true;
        }

        if (args.length == 0) {
            module.sendMessage(sender, "itemlore-usage");
            return true;
        }

        Player player = (Player) sender;
        // The action is lower-cased, so ADD and Add behave like add.
        String action = args[0].toLowerCase();
        if (!action.equals("add") && !action.equals("set") && !action.equals("clear")) {
            module.sendMessage(sender, "itemlore-usage");
            return true;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            module.sendMessage(sender, "itemlore-empty");
            return true;
        }

        ItemMeta meta = held.getItemMeta();
        if (meta == null) {
            module.sendMessage(sender, "itemlore-failed");
            return true;
        }

        // A missing lore starts as an empty list; an existing one is copied so the edits stay
        // local until they are written back.
        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        switch (action) {
            case "add" -> {
                if (args.length < 2) {
                    module.sendMessage(sender, "itemlore-usage-add");
                    return true;
                }

                // The words after the action are rejoined with spaces, so "/itemlore add Sharp
                // edge" stores "Sharp edge".
                String rawLine = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
                // An add is refused for a blank line, a line over 100 characters, or when the item
                // already has 20 lines.
                if (rawLine.isEmpty() || rawLine.length() > MAX_LINE_LENGTH || lore.size() >= MAX_LINES) {
                    module.sendMessage(sender, "itemlore-invalid");
                    return true;
                }
                lore.add(MiniMessage.miniMessage().deserialize(rawLine));
            }
            case "set" -> {
                if (args.length < 3) {
                    module.sendMessage(sender, "itemlore-usage-set");
                    return true;
                }

                int line;
                try {
                    // Line numbers are 1-based for the user: "/itemlore set 2 <red>Hi" replaces
                    // list index 1, and 0 or any number past the last line is rejected below.
                    line = Integer.parseInt(args[1]);
                } catch (NumberFormatException exception) {
                    module.sendMessage(sender, "itemlore-invalid-line");
                    return true;
                }

                if (line < 1 || line > lore.size()) {
                    module.sendMessage(sender, "itemlore-invalid-line");
                    return true;
                }

                String rawLine = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
                if (rawLine.isEmpty() || rawLine.length() > MAX_LINE_LENGTH) {
                    module.sendMessage(sender, "itemlore-invalid");
                    return true;
                }
                lore.set(line - 1, MiniMessage.miniMessage().deserialize(rawLine));
            }
            case "clear" -> {
                // clear takes no further words; extra arguments get the clear usage message and
                // nothing is cleared.
                if (args.length > 1) {
                    module.sendMessage(sender, "itemlore-usage-clear");
                    return true;
                }

                lore.clear();
            }
            default -> {
                module.sendMessage(sender, "itemlore-usage");
                return true;
            }
        }

        // An empty list is stored as null, which removes the lore entry instead of saving an empty
        // one.
        meta.lore(lore.isEmpty() ? null : lore);
        held.setItemMeta(meta);
        // The edited stack is put back in the main hand after its meta is replaced.
        player.getInventory().setItemInMainHand(held);
        module.sendMessage(sender, "itemlore-success");
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            List<String> matches = new ArrayList<>();
            // Only the first argument is completed, matched by prefix against the three action
            // names.
            for (String option : new String[]{"add", "set", "clear"}) {
                if (option.startsWith(prefix)) {
                    matches.add(option);
                }
            }
            return matches;
        }
        return Collections.emptyList();
    }
}
