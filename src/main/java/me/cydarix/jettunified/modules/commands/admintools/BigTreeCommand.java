/*
 * Grows a tree of a chosen big type above the targeted block, with tab completion of the three
 * type names for senders holding the permission.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.TreeType;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BigTreeCommand extends BaseCommand {
    private static final int RANGE = 100;
    /**
     * Argument names to tree types; the keys are what the command accepts and what tabComplete
     * offers.
     */
    private static final Map<String, TreeType> TREES = Map.of(
            "tree", TreeType.BIG_TREE, "redwood", TreeType.TALL_REDWOOD, "jungle", TreeType.JUNGLE);

    private final AdminToolsModule module;

    public BigTreeCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "bigtree");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.bigtree";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    /** /bigtree [tree|redwood|jungle]: grows a big tree on the block the player looks at, within 100 blocks. */
    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isBigTreeEnabled()) {
            module.sendMessage(sender, "bigtree-disabled");
            return true;
        }
        // No argument means BIG_TREE; one argument is looked up case-insensitively, e.g. "Jungle"
        // gives JUNGLE; an unknown name, or two or more arguments, gives null and the usage
        // message.
        TreeType type = args.length == 0 ? TreeType.BIG_TREE
                : args.length == 1 ? TREES.get(args[0].toLowerCase(Locale.ROOT)) : null;
        if (type == null) {
            module.sendMessage(sender, "bigtree-usage");
            return true;
        }
        Block target = ((Player) sender).getTargetBlockExact(RANGE);
        if (target == null) {
            module.sendMessage(sender, "bigtree-no-target");
            return true;
        }
        // The tree is placed one block above the target so it grows on top of it; generateTree
        // returns false when the world does not grow it there, which is reported as a failure.
        if (!target.getWorld().generateTree(target.getLocation().add(0, 1, 0), type)) {
            module.sendMessage(sender, "bigtree-failed");
            return true;
        }
        module.sendMessage(sender, "bigtree-success");
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion is empty without the permission or past the first argument; otherwise the
        // matching keys come back sorted, e.g. "" gives jungle, redwood, tree.
        if (!sender.hasPermission(getPermission()) || args.length != 1) {
            return Collections.emptyList();
        }
        return TREES.keySet().stream().filter(tree -> tree.startsWith(args[0].toLowerCase(Locale.ROOT))).sorted().toList();
    }
}
