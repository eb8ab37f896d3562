// Stand-in for the Paper API: the server's commands by label.
package org.bukkit.command;

import java.util.HashMap;
import java.util.Map;

public class CommandMap {
    private final Map<String, Command> knownCommands = new HashMap<>();

    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }
}
