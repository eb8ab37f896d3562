/*
 * Gives the calling player a player-head item owned by themselves or, with an extra permission, by
 * any named player. The head is built by setting the owning player on the item's skull meta. It is
 * then added to the inventory, and anything that does not fit is dropped in the world at the
 * player's feet.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class SkullCommand extends BaseCommand {

    private final AdminToolsModule module;

    public SkullCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "skull");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.skull";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isSkullEnabled()) {
            module.sendMessage(sender, "skull-disabled");
            return true;
        }

        Player player = (Player) sender;
        OfflinePlayer owner;

        // With no argument the sender is the owner, and the elevated permission is not needed.
        if (args.length == 0) {
            owner = player;
        } else {
            // When a player is specified, require the elevated permission node
            if (!sender.hasPermission("jettunified.skull.others")) {
                // This uses the plugin-wide no-permission message rather than a module message.
                sendMessage(sender, getPlugin().getMessageManager().getMessage("messages.no-permission"));
                return true;
            }
            // Whitespace-only arguments are rejected before any player lookup.
            if (args[0].isBlank()) {
                module.sendMessage(sender, "skull-usage");
                return true;
            }
            // Any non-blank name produces an OfflinePlayer, including names that have never
            // joined, so unknown names still yield a head.
            owner = Bukkit.getOfflinePlayer(args[0]);
        }

        ItemStack skull;
        try {
            skull = new ItemStack(Material.PLAYER_HEAD);
            // Without SkullMeta there is no way to set an owner, so the command reports failure
            // instead of giving a plain head.
            if (!(skull.getItemMeta() instanceof SkullMeta meta)) {
                module.sendMessage(sender, "skull-failed");
                return true;
            }
            meta.setOwningPlayer(owner);
            skull.setItemMeta(meta);
        } catch (Exception ignored) {
            module.sendMessage(sender, "skull-failed");
            return true;
        }

        // addItem returns the portions that did not fit, keyed by argument index. Each one is
        // dropped at the player's location so nothing is lost.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(skull);
        for (ItemStack drop : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }

        // The typed argument is only used when the owner's profile has no name. In the no-argument
        // case the owner is the sender, whose name is used.
        String ownerName = owner.getName() != null ? owner.getName() : args[0];
        sendMessage(sender, module.getMessage("skull-success"), "player", ownerName);
        return true;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) return Collections.emptyList();
        // Only suggest player names when the sender owns the elevated permission
        if (args.length == 1 && sender.hasPermission("jettunified.skull.others")) {
            me.cydarix.jettunified.modules.vanish.VanishManager vm = me.cydarix.jettunified.modules.vanish.VanishManager.getInstance();
            return Bukkit.getOnlinePlayers().stream()
                    .filter(p -> vm == null || vm.canSee(sender instanceof Player viewer ? viewer : null, p))
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
