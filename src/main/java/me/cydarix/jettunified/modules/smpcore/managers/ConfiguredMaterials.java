package me.cydarix.jettunified.modules.smpcore.managers;

import java.util.List;

import org.bukkit.Material;

/**
 * A sub-module's manager that keeps a number for each of a list of materials (a cooldown, a limit).
 */
public interface ConfiguredMaterials {

    /** Whether the sub-module is on, in the module manager and in its own file. */
    boolean isEnabled();

    /** The materials that have a number, by name. */
    List<Material> getConfiguredSorted();
}
