/*
 * Root command for the SMP core module. With no arguments a player gets the main menu GUI. The
 * subcommands reload the module, print a status table of its feature modules, announce enchantment
 * rules to everyone online, or show help. Status and announce read per-module YAML through the
 * module's FeatureManager, and most text comes from the module's messages file through
 * getModuleMessage, which falls back to the bare key. reload, status and announce each check their
 * own permission node, and tab completion filters suggestions by the matching node names.
 */
package me.cydarix.jettunified.modules.smpcore.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.FeatureManager;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;

public class SMPCoreCommand extends BaseCommand {

    private final SMPCoreModule module;

    public SMPCoreCommand(JettUnified plugin, SMPCoreModule module) {
        super(plugin, "smpcore");
        this.module = module;
    }

    @Override
    public String getPermission() {
        return "jettunified.smpcore";
    }

    @Override
    protected boolean execute(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) {
                module.getMainMenuGUI().open(player);
                return true;
            }
            // Console with no arguments gets the shared player-only message, since only a player
            // can see the GUI.
            sendMessage(sender, getPlugin().getMessageManager().getMessage("messages.player-only"));
            return true;
        }

        // Lower-cased so that "RELOAD" and "reload" both match.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "reload" -> {
                // reload and status each need a node beyond the command's own, while help and the
                // enchantlimiter dispatcher check none here.
                if (!sender.hasPermission("jettunified.smpcore.reload")) {
                    sendMessage(sender, getPlugin().getMessageManager().getMessage("messages.no-permission"));
                    return true;
                }
                module.reload();
                sendMessage(sender, getModuleMessage("reload-success"));
            }
            case "status" -> {
                if (!sender.hasPermission("jettunified.smpcore.status")) {
                    sendMessage(sender, getPlugin().getMessageManager().getMessage("messages.no-permission"));
                    return true;
                }
                sendStatus(sender);
            }
            case "enchantlimiter" -> handleEnchantLimiter(sender, args);
            case "help" -> sendHelp(sender);
            // An unknown subcommand prints the error followed by the full help list.
            default -> {
                sendMessage(sender, getModuleMessage("unknown-subcommand"));
                sendHelp(sender);
            }
        }
        return true;
    }

    private void handleEnchantLimiter(CommandSender sender, String[] args) {
        // "/smpcore enchantlimiter" with nothing after it prints usage.
        if (args.length < 2) {
            sendMessage(sender, "<yellow>Usage: /smpcore enchantlimiter <announce|help></yellow>");
            return;
        }

        String sub = args[1].toLowerCase();
        switch (sub) {
            case "announce" -> {
                if (!sender.hasPermission("jettunified.smpcore.enchantlimiter.announce")) {
                    sendMessage(sender, getPlugin().getMessageManager().getMessage("messages.no-permission"));
                    return;
                }
                sendAnnounce(sender);
            }
            case "help" -> {
                sendMessage(sender, "<gold><bold>Enchant Limiter Commands</bold></gold>");
                sendMessage(sender, "<aqua>/smpcore enchantlimiter announce</aqua> <gray>Announce enchantment rules to all players</gray>");
            }
            default -> sendMessage(sender, "<red>Unknown subcommand. Use /smpcore enchantlimiter help</red>");
        }
    }

    private void sendStatus(CommandSender sender) {
        FeatureManager fm = module.getFeatureManager();
        sendMessage(sender, getModuleMessage("status-header"));
        // Each row fills the same status-line template, replacing <feature> with a display label
        // and <status> with a coloured state. The string passed to isModuleActive is the module's
        // config name, which differs from its label.
        sendMessage(sender, getModuleMessage("status-line"), "<feature>", "Potion Limits", "<status>", formatStatus(isModuleActive(fm, "potionlimiter")));
        sendMessage(sender, getModuleMessage("status-line"), "<feature>", "Enchant Limits", "<status>", formatStatus(isModuleActive(fm, "enchantlimiter")));
        sendMessage(sender, getModuleMessage("status-line"), "<feature>", "Combat Features", "<status>", formatStatus(isModuleActive(fm, "combat")));
        sendMessage(sender, getModuleMessage("status-line"), "<feature>", "World Rules", "<status>", formatStatus(isModuleActive(fm, "worldrules")));
        sendMessage(sender, getModuleMessage("status-line"), "<feature>", "Quality Of Life", "<status>", formatStatus(isModuleActive(fm, "qol")));
        sendMessage(sender, getModuleMessage("status-line"), "<feature>", "Block Item", "<status>", formatStatus(isModuleActive(fm, "blockitem")));
        sendMessage(sender, getModuleMessage("status-line"), "<feature>", "Cooldown Control", "<status>", formatStatus(isModuleActive(fm, "cooldowncontrol")));
        sendMessage(sender, getModuleMessage("status-line"), "<feature>", "Item Limits", "<status>", formatStatus(isModuleActive(fm, "itemlimits")));
        sendMessage(sender, getModuleMessage("status-footer"));
    }

    /**
     * A module counts as active only if FeatureManager reports it enabled and it has a config. A
     * top-level "enabled" key then decides alone. Otherwise the module is active when any true
     * feature flag outside the "module." prefix either starts with the module name plus a dot or
     * exists as a path in the module's config, e.g. a true "combat.x" flag makes combat active.
     */
    private boolean isModuleActive(FeatureManager fm, String moduleName) {
        if (!fm.isModuleEnabledDirect(moduleName)) return false;

        YamlConfiguration config = fm.getModuleConfig(moduleName);
        if (config == null) return false;

        if (config.contains("enabled")) {
            return config.getBoolean("enabled", false);
        }

        for (String key : fm.getAllFeatures().keySet()) {
            if (fm.getAllFeatures().get(key) && !key.startsWith("module.") && (key.startsWith(moduleName + ".") || config.contains(key))) return true;
        }
        return false;
    }

    private String formatStatus(boolean enabled) {
        return enabled ? "<green>Enabled</green>" : "<red>Disabled</red>";
    }

    /**
     * Mixes entries from the messages file with one hard-coded line for the enchantlimiter group.
     */
    private void sendHelp(CommandSender sender) {
        sendMessage(sender, getModuleMessage("help-header"));
        sendMessage(sender, getModuleMessage("help-gui"));
        sendMessage(sender, getModuleMessage("help-reload"));
        sendMessage(sender, getModuleMessage("help-status"));
        sendMessage(sender, "<aqua>/smpcore enchantlimiter</aqua> <gray>Enchant Limiter sub-commands</gray>");
        sendMessage(sender, getModuleMessage("help-help"));
    }

    private void sendAnnounce(CommandSender sender) {
        // A missing enchantlimiter config, or one whose "enabled" is not true, counts as off and
        // nothing is announced.
        YamlConfiguration config = module.getFeatureManager().getModuleConfig("enchantlimiter");
        if (config == null || !config.getBoolean("enabled", false)) {
            sendMessage(sender, "<red>Enchant Limiter is not enabled.</red>");
            return;
        }

        // LinkedHashMap keeps the config's key order in the announcement.
        Map<String, String> blocked = new LinkedHashMap<>();
        Map<String, String> limited = new LinkedHashMap<>();

        // Each top-level section is treated as one enchantment named by its key; the enabled flag
        // and plain values are skipped.
        for (String key : config.getKeys(false)) {
            if (key.equals("enabled") || !config.isConfigurationSection(key)) continue;

            // "blocked" wins over a cap. A missing max-level defaults to -1 and, like 0, produces
            // no limit entry.
            boolean isBlocked = config.getBoolean(key + ".blocked", false);
            int maxLevel = config.getInt(key + ".max-level", -1);

            if (isBlocked) {
                blocked.put(key, formatEnchantName(key));
            } else if (maxLevel > 0) {
                // The key is lower-cased into a minecraft: key, and unknown names are dropped. A
                // cap at or above the vanilla maximum is left out, so sharpness with max-level 5
                // is omitted while 4 shows as "Sharpness -> Max Level IV".
                Enchantment enchant = Enchantment.getByKey(NamespacedKey.minecraft(key.toLowerCase()));
                if (enchant != null && maxLevel < enchant.getMaxLevel()) {
                    limited.put(key, formatEnchantName(key) + " -> Max Level " + roman(maxLevel));
                }
            }
        }

        // When both maps are empty only the sender is told, and nothing is broadcast.
        if (blocked.isEmpty() && limited.isEmpty()) {
            sendMessage(sender, "<gray>No enchantments are blocked or limited.</gray>");
            return;
        }

        String divider = "<dark_gray>---------------------------------</dark_gray>";
        String header = "<gold><bold> Enchantment Rules </bold></gold>";
        List<String> lines = new ArrayList<>();
        lines.add(divider);
        lines.add(header);
        lines.add(divider);

        // Each section appears only when it has entries and is followed by a blank line.
        if (!blocked.isEmpty()) {
            lines.add("<red> Blocked Enchantments:</red>");
            for (var entry : blocked.entrySet()) {
                lines.add("<gray>   * </gray><red>" + entry.getValue() + "</red>");
            }
            lines.add("");
        }
        if (!limited.isEmpty()) {
            lines.add("<yellow> Limited Enchantments:</yellow>");
            for (var entry : limited.entrySet()) {
                lines.add("<gray>   * </gray><yellow>" + entry.getValue() + "</yellow>");
            }
            lines.add("");
        }
        lines.add("<dark_gray>---------------------------------</dark_gray>");
        lines.add("<italic><gray>These rules apply to anvils and enchant tables.</gray></italic>");
        lines.add(divider);

        // Every online player is sent each line as a separate message, and the sender gets a
        // separate confirmation, so a player sender sees both.
        for (Player online : Bukkit.getOnlinePlayers()) {
            for (String line : lines) {
                sendMessage(online, line);
            }
        }

        sendMessage(sender, "<green>Enchantment rules announced to all players.</green>");
    }

    /**
     * Title-cases a config key, e.g. "fire_aspect" becomes "Fire Aspect".
     */
    private String formatEnchantName(String key) {
        String name = key.replace("_", " ");
        StringBuilder sb = new StringBuilder();
        for (String word : name.split(" ")) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Levels 1 to 5 become numerals and anything else is printed as digits, e.g. 7 prints as "7".
     */
    private String roman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(level);
        };
    }

    /**
     * Reads messages.<key> from the module's messages. A missing or empty value returns the key
     * itself, e.g. "reload-success", so a gap in the file shows the key rather than a blank line.
     */
    private String getModuleMessage(String key) {
        String msg = module.getMessages().getString("messages." + key, "");
        return (msg == null || msg.isEmpty()) ? key : msg;
    }

    @Override
    protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>(Arrays.asList("reload", "status", "enchantlimiter", "help"));
            // Each first-level option is kept only if the sender holds
            // jettunified.smpcore.<option>, so "help" needs jettunified.smpcore.help. Suggestions
            // are not narrowed by what has been typed.
            completions.removeIf(c -> !sender.hasPermission("jettunified.smpcore." + c));
            return completions;
        }
        // Second-level options are filtered by jettunified.smpcore.enchantlimiter.<option>, which
        // for announce is the same node that handleEnchantLimiter checks.
        if (args.length == 2 && args[0].equalsIgnoreCase("enchantlimiter")) {
            List<String> completions = new ArrayList<>(Arrays.asList("announce", "help"));
            completions.removeIf(c -> !sender.hasPermission("jettunified.smpcore.enchantlimiter." + c));
            return completions;
        }
        return Collections.emptyList();
    }
}
