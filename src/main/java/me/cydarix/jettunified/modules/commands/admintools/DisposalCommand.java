/*
 * Opens a 36-slot inventory titled by the module's disposal-title message and owned by a fresh
 * Trash holder, so DisposalListener can recognise it on close and clear it.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DisposalCommand extends BaseCommand {
    private final AdminToolsModule module;

    public DisposalCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "disposal");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.disposal";
    }

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    /** Opens an empty trash inventory; DisposalListener throws its contents away when it closes. */
    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isDisposalEnabled()) {
            module.sendMessage(sender, "disposal-disabled");
            return true;
        }
        // The holder is created first and the inventory is stored back into it, because
        // createInventory needs the holder and the holder's getInventory must return this same
        // inventory; each call makes a new pair, so two players never share one.
        DisposalListener.Trash trash = new DisposalListener.Trash();
        trash.inventory = Bukkit.createInventory(trash, 36,
                MiniMessage.miniMessage().deserialize(module.getMessage("disposal-title")));
        ((Player) sender).openInventory(trash.inventory);
        return true;
    }
}
