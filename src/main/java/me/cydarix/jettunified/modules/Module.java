/*
 * Contract the module manager drives: enable, disable and reload, plus name, running state,
 * display details and config path.
 */
package me.cydarix.jettunified.modules;

import java.util.List;

import org.bukkit.Material;

public interface Module {
    void enable();
    void disable();
    void reload();
    String getName();
    boolean isEnabled();

    String getDisplayName();
    String getDescription();
    List<String> getCommands();
    Material getIcon();
    String getPermission();
    String getConfigPath();
}
