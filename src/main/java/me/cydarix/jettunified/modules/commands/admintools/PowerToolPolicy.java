/*
 * Static helpers that validate and run power-tool bindings. parseBinding splits a
 * semicolon-separated string into at most MAX_SEGMENTS commands, strips a leading slash and limits
 * each to MAX_COMMAND_LENGTH characters; it returns null if any part is invalid. executeBound runs
 * one command as the holding player.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.entity.Player;

public final class PowerToolPolicy {

    static final int MAX_SEGMENTS = 5;
    static final int MAX_COMMAND_LENGTH = 256;

    private PowerToolPolicy() {
    }

    public static List<String> parseBinding(String raw, boolean strictClauses) {
        // The total length is capped at 5 × 256 = 1280 characters before any splitting.
        if (raw == null || raw.isBlank() || raw.length() > MAX_SEGMENTS * MAX_COMMAND_LENGTH) {
            return null;
        }
        // The -1 limit keeps trailing empty segments, so "say hi;" fails as a whole instead of
        // quietly dropping the empty part.
        String[] parts = raw.split(";", -1);
        if (parts.length == 0 || parts.length > MAX_SEGMENTS) {
            return null;
        }
        List<String> commands = new ArrayList<>();
        for (String part : parts) {
            String segment = part;
            int marker = segment.indexOf('>');
            if (marker >= 0) {
                if (strictClauses) {
                    return null;
                }
                // In lenient mode, everything from '>' onward is cut off, so "say hi > x" becomes
                // "say hi".
                segment = segment.substring(0, marker);
            }
            String command = segment.trim();
            if (command.startsWith("/")) {
                command = command.substring(1).trim();
            }
            if (command.isEmpty() || command.length() > MAX_COMMAND_LENGTH) {
                return null;
            }
            String root = rootOf(command);
            // Bindings that would call the power-tool commands themselves are rejected, including
            // namespaced forms, because rootOf strips the prefix.
            if (root.equals("powertool") || root.equals("powertooltoggle")) {
                return null;
            }
            commands.add(command);
        }
        return commands;
    }

    /**
     * Takes the first word, lowercases it and drops any namespace before the colon, so
     * "ns:PowerTool on" becomes "powertool".
     */
    static String rootOf(String command) {
        String first = command.split(" ")[0].toLowerCase(java.util.Locale.ROOT);
        int colon = first.indexOf(':');
        return colon >= 0 ? first.substring(colon + 1) : first;
    }

    /**
     * Returns false for a null plugin or holder, an offline holder, a blank command or a thrown
     * exception. Otherwise it returns true, whatever result performCommand itself reports.
     */
    public static boolean executeBound(me.cydarix.jettunified.JettUnified plugin, Player holder, String command) {
        if (plugin == null || holder == null || !holder.isOnline() || command == null || command.isBlank()) {
            return false;
        }
        try {
            holder.performCommand(command);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
