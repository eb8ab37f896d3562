package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.vanish.VanishManager;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ExtinguishCommand extends BaseCommand {
    private final AdminToolsModule module;

    public ExtinguishCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "extinguish");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.extinguish";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    /** /extinguish [player]: puts out the fire on the sender, or on a player the sender may target. */
    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isExtinguishEnabled()) {
            module.sendMessage(sender, "extinguish-disabled");
            return true;
        }
        Player target = target(module, sender, args);
        if (target != null) {
            target.setFireTicks(0);
            tell(module, sender, target, "extinguish");
        }
        return true;
    }

    /** The sender with no arguments, else the named player if the sender may target them (else null, told so). */
    static Player target(AdminToolsModule module, CommandSender sender, String[] args) {
        Player target = args.length == 0 ? (Player) sender : Bukkit.getPlayerExact(args[0]);
        VanishManager vm = VanishManager.getInstance();
        if (target == null || (vm != null && !vm.isTargetable(sender, target))) {
            module.sendMessage(sender, "player-not-found");
            return null;
        }
        return target;
    }

    /** Tells the sender "&lt;command&gt;-self", or "-target" and the target "-targeted". */
    static void tell(AdminToolsModule module, CommandSender sender, Player target, String command) {
        if (target == sender) {
            module.sendMessage(sender, command + "-self");
        } else {
            module.sendMessage(sender, command + "-target", "player", target.getName());
            module.sendMessage(target, command + "-targeted", "player", sender.getName());
        }
    }
}
