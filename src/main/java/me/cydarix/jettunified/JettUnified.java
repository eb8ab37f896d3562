/*
 * Plugin entry point that builds the shared managers, starts the JettLinks module directly,
 * registers seventeen feature modules with the ModuleManager and initializes them, then wires the
 * module manager GUI to the /jettunified command. Other classes reach the managers through the
 * getters, so each getter returns null until onEnable has assigned it. onDisable shuts modules
 * down through the ModuleManager first and JettLinks after, the reverse of the order they were
 * started in, and only then raises the shutting-down flag.
 */
package me.cydarix.jettunified;

import me.cydarix.jettunified.commands.CommandManager;
import me.cydarix.jettunified.commands.JettUnifiedCommand;
import me.cydarix.jettunified.gui.ModuleManagerGUI;
import me.cydarix.jettunified.managers.ConfigManager;
import me.cydarix.jettunified.managers.MessageManager;
import me.cydarix.jettunified.managers.ModuleManager;
import me.cydarix.jettunified.managers.StorageManager;
import me.cydarix.jettunified.modules.back.BackModule;
import me.cydarix.jettunified.modules.commands.admintools.AdminToolsModule;
import me.cydarix.jettunified.modules.commands.moderation.ModerationModule;
import me.cydarix.jettunified.modules.echest.EnderChestModule;
import me.cydarix.jettunified.modules.economy.EconomyModule;
import me.cydarix.jettunified.modules.ecsee.EcseeModule;
import me.cydarix.jettunified.modules.homes.HomeModule;
import me.cydarix.jettunified.modules.invsee.InvseeModule;
import me.cydarix.jettunified.modules.jettlinks.JettLinksModule;
import me.cydarix.jettunified.modules.lobby.LobbyModule;
import me.cydarix.jettunified.modules.rtp.RTPModule;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.spawn.SpawnModule;
import me.cydarix.jettunified.modules.tab.TabModule;
import me.cydarix.jettunified.modules.teams.TeamsModule;
import me.cydarix.jettunified.modules.utilities.UtilitiesModule;
import me.cydarix.jettunified.modules.vanish.VanishModule;
import me.cydarix.jettunified.modules.warps.WarpsModule;

import org.bukkit.plugin.java.JavaPlugin;

public class JettUnified extends JavaPlugin {
    private ConfigManager configManager;
    private MessageManager messageManager;
    private StorageManager storageManager;
    private CommandManager commandManager;
    private ModuleManager moduleManager;
    private RankDisplayManager rankDisplayManager;
    private JettLinksModule jettLinksModule;
    /**
     * Set to false at the start of onEnable and to true as the last step of onDisable, after
     * modules and JettLinks have been disabled; isShuttingDown reads it.
     */
    private boolean shuttingDown;

    @Override
    public void onEnable() {
        shuttingDown = false;
        // The managers are built before any module so that each getter already returns a built
        // object when a module receives this plugin; ConfigManager comes first because
        // RankDisplayManager reads its settings through it.
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        storageManager = new StorageManager(this);
        commandManager = new CommandManager(this);
        rankDisplayManager = new RankDisplayManager(this);
        // JettLinks is kept outside the ModuleManager: it is built and enabled here by hand,
        // disabled by hand in onDisable, and held in its own field for getJettLinksModule.
        jettLinksModule = new JettLinksModule(this);
        jettLinksModule.enable();

        // initializeModules runs once, after all seventeen registerModule calls, so a new module
        // has to be registered above that call to be included with the rest.
        moduleManager = new ModuleManager(this);
        moduleManager.registerModule(new EconomyModule(this));
        moduleManager.registerModule(new EnderChestModule(this));
        moduleManager.registerModule(new EcseeModule(this));
        moduleManager.registerModule(new InvseeModule(this));
        moduleManager.registerModule(new VanishModule(this));
        moduleManager.registerModule(new SMPCoreModule(this));
        moduleManager.registerModule(new HomeModule(this));
        moduleManager.registerModule(new SpawnModule(this));
        moduleManager.registerModule(new WarpsModule(this));
        moduleManager.registerModule(new BackModule(this));
        moduleManager.registerModule(new RTPModule(this));
        moduleManager.registerModule(new LobbyModule(this));
        moduleManager.registerModule(new UtilitiesModule(this));
        moduleManager.registerModule(new ModerationModule(this));
        moduleManager.registerModule(new AdminToolsModule(this));
        moduleManager.registerModule(new TabModule(this));
        moduleManager.registerModule(new TeamsModule(this));
        moduleManager.initializeModules();

        // One GUI instance is shared: its listener and its module page's listener are both
        // registered, and the same object is handed to the command that opens it; a non-null
        // permission passed to registerCommand takes precedence over the command's own
        // getPermission.
        ModuleManagerGUI moduleManagerGUI = new ModuleManagerGUI(this);
        moduleManagerGUI.registerListener();
        moduleManagerGUI.getModulePageGUI().registerListener();
        commandManager.registerCommand("jettunified", new JettUnifiedCommand(this, moduleManagerGUI), "jettunified.admin");
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that threw before reaching these assignments, which
        // leaves the later fields unset.
        if (moduleManager != null) {
            moduleManager.disableAllModules();
        }
        if (jettLinksModule != null) {
            jettLinksModule.disable();
        }
        shuttingDown = true;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public RankDisplayManager getRankDisplayManager() {
        return rankDisplayManager;
    }

    public JettLinksModule getJettLinksModule() {
        return jettLinksModule;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }
}
