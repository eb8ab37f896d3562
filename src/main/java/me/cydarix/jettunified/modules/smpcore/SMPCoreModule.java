/*
 * Builds and wires the SMP gameplay module: the constructor creates every manager, the main menu,
 * the enchant menu, the four commands and the eight listeners once, passing each the plugin and
 * this module so they can reach one another through the getters below. onEnable loads manager and
 * listener state, registers the main-menu listener and commands, starts the block-item sweep, and
 * registers only listeners whose feature is on. onDisable undoes that work, and onReload refreshes
 * state without touching commands or listener registration. Three menus are built lazily on first
 * request and stay null until then, so shutdown checks them before unregistering.
 */
package me.cydarix.jettunified.modules.smpcore;

import java.util.Arrays;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.BaseModule;
import me.cydarix.jettunified.modules.smpcore.commands.BlockHandItemCommand;
import me.cydarix.jettunified.modules.smpcore.commands.CertifiedCommand;
import me.cydarix.jettunified.modules.smpcore.commands.ItemLimitCommand;
import me.cydarix.jettunified.modules.smpcore.commands.SMPCoreCommand;
import me.cydarix.jettunified.modules.smpcore.gui.BlockItemMenu;
import me.cydarix.jettunified.modules.smpcore.gui.CooldownControlMenu;
import me.cydarix.jettunified.modules.smpcore.gui.EnchantMenu;
import me.cydarix.jettunified.modules.smpcore.gui.ItemLimitsMenu;
import me.cydarix.jettunified.modules.smpcore.gui.MainMenuGUI;
import me.cydarix.jettunified.modules.smpcore.listeners.BlockItemListener;
import me.cydarix.jettunified.modules.smpcore.listeners.CombatListener;
import me.cydarix.jettunified.modules.smpcore.listeners.CooldownControlListener;
import me.cydarix.jettunified.modules.smpcore.listeners.EnchantLimiterListener;
import me.cydarix.jettunified.modules.smpcore.listeners.ItemLimitsListener;
import me.cydarix.jettunified.modules.smpcore.listeners.PotionListener;
import me.cydarix.jettunified.modules.smpcore.listeners.QolListener;
import me.cydarix.jettunified.modules.smpcore.listeners.WorldRulesListener;
import me.cydarix.jettunified.modules.smpcore.managers.BlockItemManager;
import me.cydarix.jettunified.modules.smpcore.managers.CertifiedItemManager;
import me.cydarix.jettunified.modules.smpcore.managers.CooldownControlManager;
import me.cydarix.jettunified.modules.smpcore.managers.DeathChestManager;
import me.cydarix.jettunified.modules.smpcore.managers.FeatureManager;
import me.cydarix.jettunified.modules.smpcore.managers.ItemLimitsManager;

import org.bukkit.Material;

/**
 * SMPCore super-module.
 *
 * <p>Owns the gameplay systems (combat, limits, QoL, certified items,
 * world rules) as sub-features, each with its own listener, manager and menu.
 */
public class SMPCoreModule extends BaseModule {

    /**
     * Command handlers are created once here but only bound to command names in onEnable, so a
     * disabled module keeps the objects and loses only the bindings.
     */
    private final SMPCoreCommand smpCoreCommand;
    private final CertifiedCommand certifiedCommand;
    private final BlockHandItemCommand blockHandItemCommand;
    private final ItemLimitCommand itemLimitCommand;

    /**
     * Each manager is final and shared: commands, listeners and menus get it back through this
     * module's getters instead of holding their own copy.
     */
    private final FeatureManager featureManager;
    private final CertifiedItemManager certifiedItemManager;
    private final BlockItemManager blockItemManager;
    private final CooldownControlManager cooldownControlManager;
    private final ItemLimitsManager itemLimitsManager;
    private final DeathChestManager deathChestManager;
    private final MainMenuGUI mainMenuGUI;
    /**
     * These menus are left null until their getter runs, so code inside the module must check for
     * null rather than read the field directly; only enchantMenu is built eagerly in the
     * constructor.
     */
    private BlockItemMenu blockItemMenu;
    private CooldownControlMenu cooldownControlMenu;
    private ItemLimitsMenu itemLimitsMenu;
    private EnchantMenu enchantMenu;

    private final CombatListener combatListener;
    private final PotionListener potionListener;
    private final WorldRulesListener worldRulesListener;
    private final QolListener qolListener;
    private final EnchantLimiterListener enchantLimiterListener;
    private final BlockItemListener blockItemListener;
    private final CooldownControlListener cooldownControlListener;
    private final ItemLimitsListener itemLimitsListener;

    /**
     * Construction only allocates objects; no config loading or event registration happens until
     * onEnable.
     */
    public SMPCoreModule(JettUnified plugin) {
        super(plugin, "smpcore", true);

        setDisplayName("SMPCore");
        setDescription("Server management and gameplay customization.");
        setCommands(Arrays.asList("/smpcore",
            "/certified"));
        setIcon(Material.NETHER_STAR);
        setPermission("jettunified.smpcore");
        setConfigPath("modules.smpcore");

        // Managers are built before the main menu, commands and listeners so that any of those can
        // call back into a manager through the getters.
        this.featureManager = new FeatureManager(plugin, this);
        this.certifiedItemManager = new CertifiedItemManager(plugin, this);
        this.blockItemManager = new BlockItemManager(plugin, this);
        this.cooldownControlManager = new CooldownControlManager(plugin, this);
        this.itemLimitsManager = new ItemLimitsManager(plugin, this);
        this.deathChestManager = new DeathChestManager(plugin, this);
        this.mainMenuGUI = new MainMenuGUI(plugin, this);
        // The enchant menu is given the main menu, which is why mainMenuGUI must be constructed on
        // the line before.
        this.enchantMenu = new EnchantMenu(plugin, this, mainMenuGUI);

        this.smpCoreCommand = new SMPCoreCommand(plugin, this);
        this.certifiedCommand = new CertifiedCommand(plugin, this);
        this.blockHandItemCommand = new BlockHandItemCommand(plugin, this);
        this.itemLimitCommand = new ItemLimitCommand(plugin, this);

        this.combatListener = new CombatListener(plugin, this);
        this.potionListener = new PotionListener(plugin, this);
        this.worldRulesListener = new WorldRulesListener(plugin, this);
        this.qolListener = new QolListener(plugin, this);
        this.enchantLimiterListener = new EnchantLimiterListener(plugin, this);
        this.blockItemListener = new BlockItemListener(plugin, this);
        this.cooldownControlListener = new CooldownControlListener(plugin, this);
        this.itemLimitsListener = new ItemLimitsListener(plugin, this);
    }

    /**
     * Manager and listener state is loaded before any command or listener goes live, so the first
     * event or command already sees current config.
     */
    @Override
    protected void onEnable() {
        // Feature toggles are loaded first because registerListeners reads them at the end of this
        // method.
        featureManager.loadFeatures();
        certifiedItemManager.reload();
        blockItemManager.reload();
        cooldownControlManager.reload();
        itemLimitsManager.reload();
        potionListener.loadSettings();
        qolListener.reloadSmeltCache();
        deathChestManager.load();
        mainMenuGUI.registerListener();
        // The sweep starts after blockItemManager.reload so it runs against freshly loaded
        // block-item settings; onDisable stops it first.
        blockItemManager.startSweep();

        // Four command names are bound here, each with its own permission; certified is gated by a
        // permission under the enchantlimiter namespace, not the smpcore one.
        plugin.getCommandManager().registerCommand("smpcore",
            smpCoreCommand, "jettunified.smpcore");
        plugin.getCommandManager().registerCommand("certified",
            certifiedCommand, "jettunified.enchantlimiter.certified.manage");
        plugin.getCommandManager().registerCommand("blockhanditem",
            blockHandItemCommand, "jettunified.smpcore.blockitem");
        plugin.getCommandManager().registerCommand("itemlimit",
            itemLimitCommand, "jettunified.smpcore.itemlimit");

        registerListeners();
    }

    /**
     * Teardown runs roughly in reverse of onEnable: sweep stopped, menu listeners removed, death
     * chests shut down, then event listeners and commands dropped.
     */
    @Override
    protected void onDisable() {
        blockItemManager.stopSweep();
        // Only menus that were actually opened at least once exist, so each lazy menu is
        // null-checked before unregistering.
        if (blockItemMenu != null) blockItemMenu.unregisterListener();
        if (cooldownControlMenu != null) cooldownControlMenu.unregisterListener();
        if (itemLimitsMenu != null) itemLimitsMenu.unregisterListener();
        deathChestManager.shutdown();
        mainMenuGUI.unregisterListener();
        // All eight listeners are removed whether or not registerListeners attached them; Bukkit's
        // HandlerList.unregisterAll has no effect on a listener that was never registered.
        unregisterListeners();
        plugin.getCommandManager().unregisterCommand("smpcore");
        plugin.getCommandManager().unregisterCommand("certified");
        plugin.getCommandManager().unregisterCommand("blockhanditem");
        plugin.getCommandManager().unregisterCommand("itemlimit");
    }

    /**
     * Same refresh steps as onEnable, but commands, menus, the sweep and listener registration are
     * not redone, so the set of listeners chosen at enable stays until the next disable and
     * enable.
     */
    @Override
    protected void onReload() {
        featureManager.loadFeatures();
        certifiedItemManager.reload();
        blockItemManager.reload();
        cooldownControlManager.reload();
        itemLimitsManager.reload();
        potionListener.loadSettings();
        qolListener.reloadSmeltCache();
        // Death chests use reload here, where onEnable calls load.
        deathChestManager.reload();
    }

    public DeathChestManager getDeathChestManager() {
        return deathChestManager;
    }

    public CombatListener getCombatListener() {
        return combatListener;
    }

    /**
     * Registers the listener of each feature whose toggle is on.
     */
    private void registerListeners() {
        // Each feature name maps to exactly one listener; a feature whose toggle reads off at
        // enable time leaves its listener constructed but never receiving events.
        if (featureManager.isModuleEnabledDirect("combat")) {
            plugin.getServer().getPluginManager().registerEvents(combatListener, plugin);
        }
        if (featureManager.isModuleEnabledDirect("potionlimiter")) {
            plugin.getServer().getPluginManager().registerEvents(potionListener, plugin);
        }
        if (featureManager.isModuleEnabledDirect("enchantlimiter")) {
            plugin.getServer().getPluginManager().registerEvents(enchantLimiterListener, plugin);
        }
        if (featureManager.isModuleEnabledDirect("worldrules")) {
            plugin.getServer().getPluginManager().registerEvents(worldRulesListener, plugin);
        }
        if (featureManager.isModuleEnabledDirect("qol")) {
            plugin.getServer().getPluginManager().registerEvents(qolListener, plugin);
        }
        if (featureManager.isModuleEnabledDirect("blockitem")) {
            plugin.getServer().getPluginManager().registerEvents(blockItemListener, plugin);
        }
        if (featureManager.isModuleEnabledDirect("cooldowncontrol")) {
            plugin.getServer().getPluginManager().registerEvents(cooldownControlListener, plugin);
        }
        if (featureManager.isModuleEnabledDirect("itemlimits")) {
            plugin.getServer().getPluginManager().registerEvents(itemLimitsListener, plugin);
        }
    }

    /**
     * Fully qualified HandlerList is used instead of an import; the list must cover every listener
     * field so none keeps firing after disable.
     */
    private void unregisterListeners() {
        org.bukkit.event.HandlerList.unregisterAll(combatListener);
        org.bukkit.event.HandlerList.unregisterAll(potionListener);
        org.bukkit.event.HandlerList.unregisterAll(enchantLimiterListener);
        org.bukkit.event.HandlerList.unregisterAll(worldRulesListener);
        org.bukkit.event.HandlerList.unregisterAll(qolListener);
        org.bukkit.event.HandlerList.unregisterAll(blockItemListener);
        org.bukkit.event.HandlerList.unregisterAll(cooldownControlListener);
        org.bukkit.event.HandlerList.unregisterAll(itemLimitsListener);
    }

    public FeatureManager getFeatureManager() {
        return featureManager;
    }

    public CertifiedItemManager getCertifiedItemManager() {
        return certifiedItemManager;
    }

    public MainMenuGUI getMainMenuGUI() {
        return mainMenuGUI;
    }

    public EnchantMenu getEnchantMenu() {
        return enchantMenu;
    }

    public BlockItemManager getBlockItemManager() {
        return blockItemManager;
    }

    /**
     * First call creates the menu and caches it; later calls return the same instance, so its
     * listener is unregistered once in onDisable.
     */
    public BlockItemMenu getBlockItemMenu() {
        if (blockItemMenu == null) {
            blockItemMenu = new BlockItemMenu(plugin, this, mainMenuGUI);
        }
        return blockItemMenu;
    }

    public CooldownControlManager getCooldownControlManager() {
        return cooldownControlManager;
    }

    public ItemLimitsManager getItemLimitsManager() {
        return itemLimitsManager;
    }

    public CooldownControlMenu getCooldownControlMenu() {
        if (cooldownControlMenu == null) {
            cooldownControlMenu = new CooldownControlMenu(plugin, this, mainMenuGUI);
        }
        return cooldownControlMenu;
    }

    public ItemLimitsMenu getItemLimitsMenu() {
        if (itemLimitsMenu == null) {
            itemLimitsMenu = new ItemLimitsMenu(plugin, this, mainMenuGUI);
        }
        return itemLimitsMenu;
    }

    /**
     * Lets other code refresh only the potion settings without running the full onReload sequence.
     */
    public void reloadPotionSettings() {
        potionListener.loadSettings();
    }
}
