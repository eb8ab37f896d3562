/*
 * Reports the server's recent ticks-per-second values through the module's success message. It
 * fills three placeholders from the array returned by Bukkit.getTPS. Each value is formatted to
 * two decimals and capped at 20.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class TpsCommand extends BaseCommand {
    private final AdminToolsModule module;

    public TpsCommand(JettUnified plugin, AdminToolsModule module) {
        super(plugin, "tps");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.tps";
    }

    @Override
    protected boolean requiresPlayer() {
        return false;
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (!module.isTpsEnabled()) {
            module.sendMessage(sender, "tps-disabled");
            return true;
        }

        double[] tps = Bukkit.getTPS();
        // Each placeholder falls back to 20.0 when the returned array is shorter than expected.
        // For example, a one-element array still fills tps5 and tps15.
        sendMessage(sender, module.getMessage("tps-success"),
            "tps1", format(tps.length > 0 ? tps[0] : 20.0D),
            "tps5", format(tps.length > 1 ? tps[1] : 20.0D),
            "tps15", format(tps.length > 2 ? tps[2] : 20.0D));
        return true;
    }

    private String format(double value) {
        // Values above 20 are capped before formatting, so 20.37 is shown as "20.00" and 18.5 as
        // "18.50". Locale.ROOT keeps the decimal separator a dot on every server locale.
        return String.format(Locale.ROOT, "%.2f", Math.min(20.0D, value));
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }
}
