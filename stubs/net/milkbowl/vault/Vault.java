// Stand-in for the Vault plugin: present so that plugins find "Vault" loaded; its API is net.milkbowl.vault.economy.
package net.milkbowl.vault;

import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {
}
