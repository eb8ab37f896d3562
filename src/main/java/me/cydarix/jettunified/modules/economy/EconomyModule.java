/*
 * Runs an internal economy as a plugin module and can expose it to other plugins through Vault.
 * The constructor builds one EconomyManager and hands it to every command object, so balance
 * reads, formatting and transfers all go through one store. On enable, settings are read into the
 * manager first, then stored balances are loaded, then a JettEconomy may be published as the Vault
 * Economy service, and finally the command labels are registered. Disable runs the reverse order
 * and saves balances last. Reload re-reads config and balances, then drops and re-creates the
 * Vault provider so it reflects the new settings.
 */
package me.cydarix.jettunified.modules.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.BaseModule;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;

/**
 * The Economy module - internal economy system.
 *
 * Provides /balance, /pay, /balancetop and /eco commands.
 * If Vault is installed, registers as a Vault Economy provider
 * so external plugins work seamlessly.
 *
 * Without Vault, the module still functions completely.
 */
public class EconomyModule extends BaseModule {

    /**
     * The one balance store shared by all four commands and by any JettEconomy created here. It is
     * final, so a reload refreshes what it holds instead of replacing it, and the command objects
     * keep pointing at the same instance.
     */
    private final EconomyManager economyManager;

    // Commands
    private final BalanceCommand balanceCommand;
    private final BalanceTopCommand balanceTopCommand;
    private final PayCommand payCommand;
    private final EcoCommand ecoCommand;

    // Vault integration
    private JettEconomy vaultProvider;
    /**
     * True only while this module holds a Vault registration, either one it made or an existing
     * JettEconomy it adopted. unregisterVaultProvider does nothing unless this is set, so another
     * plugin's provider is never removed through that path.
     */
    private boolean vaultRegistered = false;

    // Configuration
    private boolean vaultRegisterEnabled = true;
    /**
     * loadEconomyConfig resets both flags to these values on every call before reading config, so
     * a key removed from config falls back to its default on the next reload.
     */
    private boolean vaultOverrideExisting = false;

    /**
     * Command objects are created once and live as long as the module. Each enable/disable cycle
     * registers and unregisters these same instances rather than building new ones.
     */
    public EconomyModule(JettUnified plugin) {
        super(plugin, "economy", true);

        setDisplayName("Economy");
        setDescription("Internal economy — Vault bridge for external plugins.");
        // Display metadata only. The real bindings are made in onEnable, which also adds a baltop
        // label for the balancetop command.
        setCommands(List.of("/balance", "/bal", "/pay", "/balancetop", "/eco"));
        setIcon(Material.GOLD_INGOT);
        setPermission("jettunified.economy");
        setConfigPath("modules.economy");

        // Initialize manager and commands
        this.economyManager = new EconomyManager(plugin, this);
        // The /balance and /bal labels are both bound to this single instance in onEnable, and
        // baltop shares the balancetop instance the same way.
        this.balanceCommand = new BalanceCommand(plugin, economyManager);
        this.balanceTopCommand = new BalanceTopCommand(plugin, economyManager);
        this.payCommand = new PayCommand(plugin, economyManager);
        this.ecoCommand = new EcoCommand(plugin, economyManager);
    }

    /**
     * Order matters here. loadEconomyConfig sets vaultRegisterEnabled and the manager's enabled
     * flag, and registerVaultProvider checks both. Balances are loaded before any provider becomes
     * visible to other plugins through the services manager.
     */
    @Override
    protected void onEnable() {
        // Load configuration
        loadEconomyConfig();

        // Load balances from disk
        economyManager.loadBalances();

        // Try to register with Vault
        registerVaultProvider();

        // Register commands
        try {
            // All six labels share one try block, so an exception on one label skips the labels
            // after it. The error is only logged and onEnable still returns normally.
            plugin.getCommandManager().registerCommand("balance", balanceCommand, balanceCommand.getPermission());
            plugin.getCommandManager().registerCommand("bal", balanceCommand, balanceCommand.getPermission());
            plugin.getCommandManager().registerCommand("pay", payCommand, payCommand.getPermission());
            plugin.getCommandManager().registerCommand("balancetop", balanceTopCommand, balanceTopCommand.getPermission());
            plugin.getCommandManager().registerCommand("baltop", balanceTopCommand, balanceTopCommand.getPermission());
            plugin.getCommandManager().registerCommand("eco", ecoCommand, ecoCommand.getPermission());
        } catch (Exception e) {
            plugin.getLogger().warning("[Economy] Failed to register commands: " + e.getMessage());
        }
    }

    /**
     * Commands are removed first, then the Vault provider, and balances are saved last. That way
     * the save runs after both entry points this module controls have been withdrawn.
     */
    @Override
    protected void onDisable() {
        // Unregister commands (safe: wrapped in try-catch)
        try {
            // As during registration, an exception on one label skips the rest. Here it is
            // swallowed without logging.
            plugin.getCommandManager().unregisterCommand("balance");
            plugin.getCommandManager().unregisterCommand("bal");
            plugin.getCommandManager().unregisterCommand("pay");
            plugin.getCommandManager().unregisterCommand("balancetop");
            plugin.getCommandManager().unregisterCommand("baltop");
            plugin.getCommandManager().unregisterCommand("eco");
        } catch (Exception ignored) {}

        // Unregister Vault provider
        unregisterVaultProvider();

        // Save balances
        economyManager.saveBalances();
    }

    /**
     * Unlike onDisable, nothing is saved before loadBalances, so what survives in memory depends
     * on EconomyManager.loadBalances. The provider is dropped and registered again so a fresh
     * JettEconomy is built after the new settings are read. If this module never held the
     * registration, the unregister step does nothing and registerVaultProvider decides from
     * scratch.
     */
    @Override
    protected void onReload() {
        // Reload config and balances
        loadEconomyConfig();
        economyManager.loadBalances();

        // Re-register Vault if needed (recreate provider to apply config)
        unregisterVaultProvider();
        registerVaultProvider();
    }

    /**
     * Loads configuration values from the module config.
     */
    private void loadEconomyConfig() {
        // Defaults apply to any setting missing in both its nested and flat form. If reading
        // throws partway through, values already read are kept and the rest stay at these
        // defaults, because the locals are handed to the manager after the catch.
        boolean enabled = true;
        String format = "$%amount%";
        int decimals = 2;
        double starting = 0.0;
        String singular = "Dollar";
        String plural = "Dollars";

        // Defaults
        vaultRegisterEnabled = true;
        vaultOverrideExisting = false;

        try {
            if (getConfig() != null) {
                // Support both flat and nested 'economy.' prefixed keys
                if (getConfig().contains("economy.enabled")) {
                    enabled = getConfig().getBoolean("economy.enabled", enabled);
                } else {
                    enabled = getConfig().getBoolean("enabled", enabled);
                }

                if (getConfig().contains("economy.currency-format")) {
                    format = getConfig().getString("economy.currency-format", format);
                } else if (getConfig().contains("currency-format")) {
                    format = getConfig().getString("currency-format", format);
                }

                if (getConfig().contains("economy.decimals")) {
                    decimals = getConfig().getInt("economy.decimals", decimals);
                } else if (getConfig().contains("decimals")) {
                    decimals = getConfig().getInt("decimals", decimals);
                }

                if (getConfig().contains("economy.starting-balance")) {
                    starting = getConfig().getDouble("economy.starting-balance", starting);
                } else if (getConfig().contains("starting-balance")) {
                    starting = getConfig().getDouble("starting-balance", starting);
                }

                if (getConfig().contains("economy.currency-name")) {
                    singular = getConfig().getString("economy.currency-name", singular);
                } else if (getConfig().contains("currency-name")) {
                    singular = getConfig().getString("currency-name", singular);
                }

                if (getConfig().contains("economy.currency-name-plural")) {
                    plural = getConfig().getString("economy.currency-name-plural", plural);
                } else if (getConfig().contains("currency-name-plural")) {
                    plural = getConfig().getString("currency-name-plural", plural);
                }

                // Support both top-level vault-register and the vault: section
                if (getConfig().contains("vault.register-provider")) {
                    this.vaultRegisterEnabled = getConfig().getBoolean("vault.register-provider", true);
                } else if (getConfig().contains("vault-register")) {
                    this.vaultRegisterEnabled = getConfig().getBoolean("vault-register", true);
                } else {
                    // fallback to default key path
                    this.vaultRegisterEnabled = getConfig().getBoolean("vault.register-provider", true);
                }

                // Both branches read vault.override-existing with default false, so the result is
                // the key's value when present and false otherwise.
                if (getConfig().contains("vault.override-existing")) {
                    this.vaultOverrideExisting = getConfig().getBoolean("vault.override-existing", false);
                } else {
                    this.vaultOverrideExisting = getConfig().getBoolean("vault.override-existing", false);
                }

                // Prefer the 'vault:' section if present
                if (getConfig().contains("vault.register-provider")) {
                    this.vaultRegisterEnabled = getConfig().getBoolean("vault.register-provider", this.vaultRegisterEnabled);
                }
                if (getConfig().contains("vault.override-existing")) {
                    this.vaultOverrideExisting = getConfig().getBoolean("vault.override-existing", this.vaultOverrideExisting);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[Economy] Failed to load config, using defaults: " + e.getMessage());
        }

        // Runs even after a failed read, so the manager always receives a complete set of values.
        // setVaultBridgeEnabled passes the config gate itself, before and regardless of whether a
        // Vault registration later succeeds.
        economyManager.loadConfig(enabled, format, decimals, starting, singular, plural);
        economyManager.setVaultBridgeEnabled(vaultRegisterEnabled);
    }

    /**
     * Registers the JettUnified Vault Economy provider if conditions are met.
     */
    private void registerVaultProvider() {
        // Check config gates
        if (!vaultRegisterEnabled || !economyManager.isEnabledConfig()) {
            // If not enabled/registered by config, ensure any already-registered provider
            // that came from early registration is unregistered so Vault state is clean.
            RegisteredServiceProvider<Economy> existingEarly = Bukkit.getServicesManager()
                    .getRegistration(Economy.class);
            // getRegistration returns the highest-priority Economy registration, and only a
            // JettEconomy there is removed. A different plugin's provider is left in place when
            // this bridge is switched off.
            if (existingEarly != null && existingEarly.getProvider() instanceof JettEconomy) {
                try {
                    Bukkit.getServicesManager().unregister(Economy.class, existingEarly.getProvider());
                } catch (Exception ignored) {}
                plugin.getLogger().info("[Economy] Vault provider disabled in config — unregistered early provider. Internal economy still works.");
            } else if (!vaultRegisterEnabled) {
                plugin.getLogger().info("[Economy] Vault provider registration disabled in config.");
            } else {
                plugin.getLogger().info("[Economy] Economy disabled in config — not registering Vault provider.");
            }
            return;
        }

        // Check if Vault is available
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().info("[Economy] Vault not found — internal economy still works. Vault bridge disabled.");
            return;
        }

        // Check that Vault's Economy class can be loaded
        try {
            // Confirms the Vault Economy interface can actually be loaded. Missing classes return
            // early here instead of failing during register below.
            Class.forName("net.milkbowl.vault.economy.Economy");
        } catch (ClassNotFoundException e) {
            plugin.getLogger().info("[Economy] Vault Economy class not found — bridge disabled.");
            return;
        }

        // Check if another economy provider is already registered
        RegisteredServiceProvider<Economy> existing = Bukkit.getServicesManager()
                .getRegistration(Economy.class);

        // An existing provider leads to one of three outcomes. A JettEconomy is adopted as our
        // own. Any other provider is left alone when overriding is off. Otherwise it is
        // unregistered and execution falls through to register a new JettEconomy.
        if (existing != null && existing.getProvider() != null) {
            // If the existing provider is already our JettEconomy (registered early in onLoad),
            // treat it as our own and do not override.
            if (existing.getProvider() instanceof JettEconomy) {
                plugin.getLogger().info("[Economy] Vault provider already registered early in onLoad — using existing provider.");
                // Adopting sets vaultRegistered and keeps the instance, so a later disable or
                // reload unregisters exactly that provider.
                vaultRegistered = true;
                // keep reference for reload
                if (existing.getProvider() instanceof JettEconomy je) {
                    vaultProvider = je;
                }
                return;
            }

            // With overriding off, vaultRegistered stays false, so neither disable nor reload will
            // unregister the other plugin's provider.
            if (!vaultOverrideExisting) {
                plugin.getLogger().info("[Economy] Another economy provider already registered ("
                        + existing.getProvider().getName() + ") — not overriding. Set vault.override-existing: true to override.");
                return;
            } else {
                plugin.getLogger().info("[Economy] Overriding existing economy provider: "
                        + existing.getProvider().getName());
                // Unregister the existing one first
                try {
                    // Errors from removing the other provider are swallowed, and registration
                    // below proceeds regardless.
                    Bukkit.getServicesManager().unregister(Economy.class, existing.getProvider());
                } catch (Exception ignored) {}
            }
        }

        // Register our provider
        try {
            // The new JettEconomy wraps the shared manager, so Vault callers and the in-game
            // commands read and change the same balances. It is registered at Normal priority
            // under this plugin.
            vaultProvider = new JettEconomy(economyManager);
            Bukkit.getServicesManager().register(
                    Economy.class,
                    vaultProvider,
                    plugin,
                    ServicePriority.Normal
            );
            vaultRegistered = true;
            plugin.getLogger().info("[Economy] Registered JettUnified as Vault Economy provider (currency: "
                    + economyManager.getCurrencyNamePlural() + "). External plugins like EconomyShopGUI can now use JettUnified via Vault.");
        } catch (Exception e) {
            plugin.getLogger().warning("[Economy] Failed to register Vault provider: " + e.getMessage());
        } catch (NoClassDefFoundError e) {
            plugin.getLogger().warning("[Economy] Vault Economy class not found at runtime.");
        }
    }

    /**
     * Unregisters the Vault provider.
     */
    private void unregisterVaultProvider() {
        // The guard limits removal to a provider this module registered or adopted. Both fields
        // are cleared even when unregister throws, so later calls return at the guard.
        if (!vaultRegistered) return;

        try {
            Bukkit.getServicesManager().unregister(Economy.class, vaultProvider);
            plugin.getLogger().info("[Economy] Unregistered Vault provider.");
        } catch (Exception ignored) {}

        vaultRegistered = false;
        vaultProvider = null;
    }

    /**
     * Gets the EconomyManager for this module.
     *
     * @return The economy manager
     */
    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    // ==================== Commands ====================

    /**
     * /balance [player] — Show balance.
     */
    private static class BalanceCommand extends BaseCommand {
        /**
         * Same manager instance the module holds, injected through the constructor. Each command
         * class keeps its own reference the same way.
         */
        private final EconomyManager manager;

        BalanceCommand(JettUnified plugin, EconomyManager manager) {
            super(plugin, "balance");
            this.manager = manager;
        }

        @Override
        public String getPermission() {
            return "jettunified.economy.balance";
        }

        @Override
        protected boolean requiresPlayer() {
            return false;
        }

        /**
         * With an argument, the sender needs the .others permission, and the target is resolved as
         * an online player first. Bukkit.getPlayer also accepts a name prefix, so "/bal ste" can
         * match an online "Steve". Otherwise the target is an offline player who has joined
         * before. Without an argument the sender must be a player; the console gets the usage line
         * because it has no balance of its own.
         */
        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!manager.isAvailable()) {
                sendMessage(sender, "<red>Economy is not available.</red>");
                return true;
            }

            OfflinePlayer target;

            if (args.length >= 1) {
                // Check other player permission
                if (!sender.hasPermission("jettunified.economy.balance.others")) {
                    sendMessage(sender, "<red>You don't have permission to check others' balance.</red>");
                    return true;
                }

                String name = args[0];
                Player online = Bukkit.getPlayer(name);
                if (online != null) {
                    target = online;
                } else {
                    target = Bukkit.getOfflinePlayer(name);
                    // getOfflinePlayer by name returns an object even for names that never joined,
                    // so this check is what rejects unknown names.
                    if (!target.hasPlayedBefore() && !target.isOnline()) {
                        sendMessage(sender, "<red>Player not found: <white>" + name + "</white></red>");
                        return true;
                    }
                }
            } else {
                // Own balance
                if (!(sender instanceof Player)) {
                    sendMessage(sender, "<yellow>Usage: /balance <player></yellow>");
                    return true;
                }
                target = (Player) sender;
            }

            double bal = manager.getBalance(target);
            String formatted = manager.format(bal);
            // An OfflinePlayer can have a null name when the server has no record of it, so the
            // name is defaulted for the message.
            String name = target.getName() != null ? target.getName() : "Unknown";

            // Comparing UUIDs, not only sender type, means a player who names themself also gets
            // the short "Balance:" form.
            if (sender instanceof Player p && p.getUniqueId().equals(target.getUniqueId())) {
                sendMessage(sender, "<gray>Balance: <white>" + formatted + "</white></gray>");
            } else {
                sendMessage(sender, "<gray>Balance of <white>" + name + "</white>: <white>" + formatted + "</white></gray>");
            }
            return true;
        }

        @Override
        protected java.util.List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // Suggestions are given only for the first argument and only to senders allowed to
            // view others. The prefix match is case-insensitive, so "al" suggests an online
            // "Alex".
            if (args.length == 1 && sender.hasPermission("jettunified.economy.balance.others")) {
                List<String> out = new ArrayList<>();
                String pref = args[0].toLowerCase();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(pref)) out.add(p.getName());
                }
                return out;
            }
            return Collections.emptyList();
        }
    }

    /**
     * /pay <player> <amount> — Pay another player.
     */
    private static class PayCommand extends BaseCommand {
        private final EconomyManager manager;

        PayCommand(JettUnified plugin, EconomyManager manager) {
            super(plugin, "pay");
            this.manager = manager;
        }

        @Override
        public String getPermission() {
            return "jettunified.economy.pay";
        }

        /**
         * execute also checks the sender type itself and answers non-players with its own message
         * at the end.
         */
        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        /**
         * The flow stops at the first failing step: availability, argument count, target
         * resolution, self-payment, parsing, positive amount, sufficient funds, then the transfer.
         * Each failure sends one message and returns true, so the command framework never shows
         * its own usage text.
         */
        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!manager.isAvailable()) {
                sendMessage(sender, "<red>Economy is not available.</red>");
                return true;
            }

            if (sender instanceof Player from) {
                if (args.length < 2) {
                    sendMessage(sender, "<yellow>Usage: /pay <player> <amount></yellow>");
                    return true;
                }

                // Resolve target
                String targetName = args[0];
                OfflinePlayer to;
                // Same resolution as /balance: an online match first, where a prefix is allowed,
                // then an offline player who has joined before.
                Player toOnline = Bukkit.getPlayer(targetName);
                if (toOnline != null) {
                    to = toOnline;
                } else {
                    to = Bukkit.getOfflinePlayer(targetName);
                    if (!to.hasPlayedBefore() && !to.isOnline()) {
                        sendMessage(sender, "<red>Player not found: <white>" + targetName + "</white></red>");
                        return true;
                    }
                }

                // Checked after resolution, so a prefix that resolves to the sender counts as
                // paying oneself too.
                if (to.getUniqueId().equals(from.getUniqueId())) {
                    sendMessage(sender, "<red>You cannot pay yourself.</red>");
                    return true;
                }

                // Parse amount
                Double parsed = EconomyManager.parseAmount(args[1]);
                if (parsed == null) {
                    sendMessage(sender, "<red>Invalid amount: <white>" + args[1] + "</white></red>");
                    return true;
                }
                double amount = parsed;

                if (amount <= 0) {
                    sendMessage(sender, "<red>Amount must be greater than 0.</red>");
                    return true;
                }

                // Check balance
                if (!manager.has(from, amount)) {
                    sendMessage(sender, "<red>Insufficient funds. You have <white>" + manager.format(manager.getBalance(from)) + "</white></red>");
                    return true;
                }

                // Execute transfer
                boolean ok = manager.pay(from, to, amount);
                if (!ok) {
                    sendMessage(sender, "<red>Payment failed.</red>");
                    return true;
                }

                String formatted = manager.format(amount);
                sendMessage(sender, "<green>Paid <white>" + formatted + "</white> to <white>" + to.getName() + "</white>.</green>");

                // Notify receiver if online
                if (to.isOnline() && to instanceof Player tp) {
                    tp.sendMessage(net.kyori.adventure.text.minimessage.MiniMessage.miniMessage()
                        .deserialize("<green>Received <white>" + formatted + "</white> from <white>" + from.getName() + "</white>.</green>"));
                }
                return true;
            }

            sendMessage(sender, "<red>Only players can use /pay.</red>");
            return true;
        }

        @Override
        protected java.util.List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // The first argument completes to online names by case-insensitive prefix. The
            // sender's own name is left out using an exact, case-sensitive comparison.
            if (args.length == 1) {
                List<String> out = new java.util.ArrayList<>();
                String pref = args[0].toLowerCase();
                for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(pref) && !p.getName().equals(sender.getName())) out.add(p.getName());
                }
                return out;
            }
            return Collections.emptyList();
        }
    }

    /**
     * /balancetop [page] — Show top balances.
     */
    private static class BalanceTopCommand extends BaseCommand {
        private final EconomyManager manager;

        /**
         * Rows per page. Also the divisor in the ceiling division for the page count.
         */
        private static final int PAGE_SIZE = 10;

        BalanceTopCommand(JettUnified plugin, EconomyManager manager) {
            super(plugin, "balancetop");
            this.manager = manager;
        }

        @Override
        public String getPermission() {
            return "jettunified.economy.balancetop";
        }

        @Override
        protected boolean requiresPlayer() {
            return false;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!manager.isAvailable()) {
                sendMessage(sender, "<red>Economy is not available.</red>");
                return true;
            }

            // Text that is not a number is rejected, but numeric pages outside the range are
            // clamped below. For example, page 0 shows page 1 and page 99 shows the last page.
            int page = 1;
            if (args.length >= 1) {
                try {
                    page = Integer.parseInt(args[0]);
                } catch (NumberFormatException e) {
                    sendMessage(sender, "<red>Invalid page number.</red>");
                    return true;
                }
            }

            // Build sorted list descending, ties broken by player name when available
            java.util.ArrayList<java.util.Map.Entry<java.util.UUID, Double>> balances = new java.util.ArrayList<>(manager.getAllBalances().entrySet());
            // Higher balances come first. Equal balances are ordered by case-insensitive name,
            // with named players before unnamed ones, and two unnamed players by UUID. Names are
            // fetched through getOfflinePlayer inside each tie comparison.
            balances.sort((a, b) -> {
                int cmp = Double.compare(b.getValue(), a.getValue());
                if (cmp != 0) return cmp;
                // tie: compare names if available, fallback to uuid
                String nameA = Bukkit.getOfflinePlayer(a.getKey()).getName();
                String nameB = Bukkit.getOfflinePlayer(b.getKey()).getName();
                if (nameA != null && nameB != null) return nameA.compareToIgnoreCase(nameB);
                if (nameA != null) return -1;
                if (nameB != null) return 1;
                return a.getKey().compareTo(b.getKey());
            });

            int totalPlayers = balances.size();
            // Ceiling division: 25 players gives (25 + 9) / 10 = 3 pages. Zero players still
            // yields 1 page, so the clamping below leaves page at 1.
            int totalPages = (totalPlayers == 0) ? 1 : (totalPlayers + PAGE_SIZE - 1) / PAGE_SIZE;

            if (page < 1) page = 1;
            if (page > totalPages) page = totalPages;

            // With no stored balances the list is skipped. A player still gets a footer with their
            // own balance shown as rank #1.
            if (totalPlayers == 0) {
                sendMessage(sender, "<gray>No balances found.</gray>");
                if (sender instanceof Player p) {
                    double myBal = manager.getBalance(p);
                    String fmt = manager.format(myBal);
                    sendMessage(sender, "<gray>Your Rank: <white>#1</white> — <white>" + fmt + "</white></gray>");
                }
                return true;
            }

            // Example: page 3 with 25 players gives start 20 and end min(30, 25) = 25, so indexes
            // 20 to 24 are shown as ranks 21 to 25.
            int start = (page - 1) * PAGE_SIZE;
            int end = Math.min(start + PAGE_SIZE, totalPlayers);

            sendMessage(sender, "<gold><bold>Balance Top</bold></gold> <gray>(Page " + page + "/" + totalPages + ")</gray>");

            for (int i = start; i < end; i++) {
                java.util.Map.Entry<java.util.UUID, Double> e = balances.get(i);
                org.bukkit.OfflinePlayer op = Bukkit.getOfflinePlayer(e.getKey());
                // Players without a known name show the first 8 characters of their UUID string,
                // which is its first hyphen-free group.
                String name = op.getName() != null ? op.getName() : e.getKey().toString().substring(0, 8);
                String formattedGreen = formatWithGreenCurrency(e.getValue());
                int rank = i + 1;
                // Gray numbers, white names, currency already formatted with currency symbols in green and amounts in white
                sendMessage(sender, "<gray>" + rank + ". <white>" + name + "</white>: " + formattedGreen + "</gray>");
            }

            // Navigation only when multiple pages exist
            if (totalPages > 1) {
                sendNavigation(sender, page, totalPages, label);
            }

            // Personal rank footer for players using the same sorted list
            if (sender instanceof Player p) {
                // The rank comes from the same sorted list shown above, so the footer agrees with
                // the page rows.
                int rank = getPersonalRank(p, balances);
                double myBal = manager.getBalance(p);
                String fmtGreen = formatWithGreenCurrency(myBal);
                sendMessage(sender, "<gray>Your Rank: <white>#" + rank + "</white> — " + fmtGreen + "</gray>");
            }
            return true;
        }

        /**
         * Formats a currency amount so that currency symbols/suffix are green and the numeric amount is white.
         */
        private String formatWithGreenCurrency(double amount) {
            // Splits the configured format around %amount% and colours the text on either side
            // green. Example: with format "$%amount%" and an output of "$12.50", before is "$",
            // after is empty, and amountPart becomes "12.50". The result is
            // <green>$</green><white>12.50</white>. Any exception falls back to the uncoloured
            // formatted string.
            try {
                String currencyFormat = manager.getCurrencyFormat();
                String formatted = manager.format(amount);
                // With no %amount% placeholder there is nothing to split, so the whole formatted
                // string is green.
                if (currencyFormat == null || !currencyFormat.contains("%amount%")) {
                    return "<green>" + formatted + "</green>";
                }
                String before = currencyFormat.substring(0, currencyFormat.indexOf("%amount%"));
                String after = currencyFormat.substring(currencyFormat.indexOf("%amount%") + "%amount%".length());

                String greenBefore = before.isEmpty() ? "" : "<green>" + before + "</green>";
                String greenAfter = after.isEmpty() ? "" : "<green>" + after + "</green>";

                // Extract the numeric/amount part from the formatted string by removing non-essential parts
                String amountPart = formatted;
                // Text is stripped only when the formatted output really starts or ends with the
                // template's surrounding text. Output that differs from the template keeps the
                // whole string in white.
                if (!before.isEmpty() && amountPart.startsWith(before)) {
                    amountPart = amountPart.substring(before.length());
                }
                if (!after.isEmpty() && amountPart.endsWith(after)) {
                    amountPart = amountPart.substring(0, amountPart.length() - after.length());
                }

                return greenBefore + "<white>" + amountPart + "</white>" + greenAfter;
            } catch (Exception e) {
                // Fallback: return the plain formatted amount if something goes wrong
                return manager.format(amount);
            }
        }

        /**
         * Determines the player's personal ranking inside the provided sorted list.
         */
        private int getPersonalRank(Player player, java.util.List<java.util.Map.Entry<java.util.UUID, Double>> sorted) {
            // Most often the player is in the list and the rank is index + 1. The fallback counts
            // the entries the sort would place ahead of a player whose UUID is missing from the
            // map, using the manager's balance for that player.
            java.util.UUID uuid = player.getUniqueId();
            double myBal = manager.getBalance(player);

            // Try quick index match (cheap)
            int idx = -1;
            for (int i = 0; i < sorted.size(); i++) {
                if (sorted.get(i).getKey().equals(uuid)) { idx = i; break; }
            }
            if (idx != -1) return idx + 1;

            // If quick-match fails (unlikely), iterate to determine rank consistent with sort comparator
            int rank = 1;
            // Relies on the descending sort: once a lower balance appears, no later entry can rank
            // higher, so the loop stops. Example: balances 500, 300, 300, 100 with own balance 300
            // and a name sorting after both tied names. 500 is higher (rank 2), each tie with a
            // smaller name adds one (ranks 3 and 4), and 100 stops the loop, so the result is 4.
            for (java.util.Map.Entry<java.util.UUID, Double> e : sorted) {
                int cmp = Double.compare(e.getValue(), myBal);
                if (cmp > 0) { rank++; continue; }
                if (cmp == 0) {
                    // tie: compare names
                    String otherName = Bukkit.getOfflinePlayer(e.getKey()).getName();
                    String myName = player.getName();
                    if (otherName != null && myName != null) {
                        if (otherName.compareToIgnoreCase(myName) < 0) { rank++; continue; }
                        if (otherName.compareToIgnoreCase(myName) == 0 && e.getKey().compareTo(uuid) < 0) { rank++; continue; }
                    } else {
                        // When either name is unknown, a tie is decided only by UUID order.
                        if (e.getKey().compareTo(uuid) < 0) { rank++; }
                    }
                    continue;
                }
                // cmp < 0 means current entry has lower balance than mine; stop
                break;
            }
            return rank;
        }

        /**
         * Players get clickable arrows that run the command with page − 1 or page + 1. The label
         * is limited to baltop or balancetop, so links from any other label use baltop.
         */
        private void sendNavigation(CommandSender sender, int page, int totalPages, String label) {
            if (sender instanceof Player player) {
                try {
                    // Use the label the player typed, defaulting to baltop
                    String cmd = (label == null || label.isEmpty()) ? "baltop" : label.toLowerCase();
                    // Keep only known base commands; anything else falls back to baltop
                    if (!cmd.equals("baltop") && !cmd.equals("balancetop")) {
                        cmd = "baltop";
                    }

                    net.kyori.adventure.text.TextComponent nav = net.kyori.adventure.text.Component.empty();

                    // Previous button (only when page > 1) - format: « button plus space
                    if (page > 1) {
                        net.kyori.adventure.text.TextComponent prev = net.kyori.adventure.text.Component.text("« ")
                            .color(NamedTextColor.YELLOW)
                            .clickEvent(ClickEvent.runCommand("/" + cmd + " " + (page - 1)))
                            .hoverEvent(HoverEvent.showText(net.kyori.adventure.text.Component.text("Previous page")));
                        nav = nav.append(prev);
                    } else {
                        // Inactive arrows are still drawn, in gray and without click actions, so
                        // the line keeps the same shape on the first and last page.
                        nav = nav.append(net.kyori.adventure.text.Component.text("« ").color(NamedTextColor.GRAY));
                    }

                    // Current page text
                    nav = nav.append(net.kyori.adventure.text.Component.text("Page " + page + "/" + totalPages).color(NamedTextColor.GRAY));

                    // Next button (only when not last)
                    if (page < totalPages) {
                        net.kyori.adventure.text.TextComponent next = net.kyori.adventure.text.Component.text(" »")
                            .color(NamedTextColor.YELLOW)
                            .clickEvent(ClickEvent.runCommand("/" + cmd + " " + (page + 1)))
                            .hoverEvent(HoverEvent.showText(net.kyori.adventure.text.Component.text("Next page")));
                        nav = nav.append(next);
                    } else {
                        nav = nav.append(net.kyori.adventure.text.Component.text(" »").color(NamedTextColor.GRAY));
                    }

                    player.sendMessage(nav);
                } catch (Exception e) {
                    // Fallback plain text
                    String nav = "";
                    // The fallback sent when building components fails shows arrows only where a
                    // page exists in that direction, with no click actions.
                    if (page > 1) nav += "« ";
                    nav += "Page " + page + "/" + totalPages;
                    if (page < totalPages) nav += " »";
                    sendMessage(sender, "<gray>" + nav + "</gray>");
                }
                return;
            }

            // Console: plain text
            String nav = "";
            // Console senders get the same text without components. Here too, arrows appear only
            // where a page exists in that direction.
            if (page > 1) nav += "« ";
            nav += "Page " + page + "/" + totalPages;
            if (page < totalPages) nav += " »";
            sendMessage(sender, "<gray>" + nav + "</gray>");
        }

        @Override
        protected java.util.List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // The page argument gets no suggestions.
            return java.util.Collections.emptyList();
        }
    }

    /**
     * /eco <give|take|set|reset> <player> <amount> — Admin economy management.
     */
    private static class EcoCommand extends BaseCommand {
        private final EconomyManager manager;

        EcoCommand(JettUnified plugin, EconomyManager manager) {
            super(plugin, "eco");
            this.manager = manager;
        }

        @Override
        public String getPermission() {
            // All four subcommands share this one permission. Nothing in the handlers checks a
            // separate permission per subcommand.
            return "jettunified.economy.admin";
        }

        @Override
        protected boolean requiresPlayer() {
            return false;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            if (!manager.isAvailable()) {
                sendMessage(sender, "<red>Economy is not available.</red>");
                return true;
            }

            if (args.length == 0) {
                sendMessage(sender, "<yellow>Usage:</yellow> <white>/eco give <player> <amount></white> <gray>|</gray> <white>/eco take <player> <amount></white> <gray>|</gray> <white>/eco set <player> <amount></white> <gray>|</gray> <white>/eco reset <player></white>");
                return true;
            }

            // The subcommand is matched case-insensitively. Each handler checks its argument count
            // exactly, so extra arguments produce the usage line instead of being ignored.
            String sub = args[0].toLowerCase();
            switch (sub) {
                case "give" -> { return handleGive(sender, args); }
                case "take" -> { return handleTake(sender, args); }
                case "set" -> { return handleSet(sender, args); }
                case "reset" -> { return handleReset(sender, args); }
                default -> { sendMessage(sender, "<red>Unknown subcommand. Use: <white>/eco give|take|set|reset</white></red>"); return true; }
            }
        }

        private boolean handleGive(CommandSender sender, String[] args) {
            if (args.length != 3) {
                sendMessage(sender, "<yellow>Usage: <white>/eco give <player> <amount></white></yellow>");
                return true;
            }

            // A null target means resolveTarget has already messaged the sender.
            OfflinePlayer target = resolveTarget(sender, args[1]);
            if (target == null) return true; // sender already notified

            // Passing true demands a strictly positive amount, so giving 0 is refused.
            Double amount = parseAmount(sender, args[2], true);
            if (amount == null) return true;

            // The new balance in the confirmation is read again after the deposit, so it shows
            // what the manager actually stored.
            if (!manager.deposit(target, amount)) {
                sendMessage(sender, "<red>Failed to give funds.</red>");
                return true;
            }

            String formatted = manager.format(amount);
            String targetName = target.getName() != null ? target.getName() : args[1];
            sendMessage(sender, "<green>Gave <white>" + formatted + "</white> to <white>" + targetName + "</white>. New balance: <white>" + manager.format(manager.getBalance(target)) + "</white></green>");

            // Of the admin actions, only give messages the target, and only when they are online.
            if (target.isOnline() && target instanceof Player p) {
                p.sendMessage(net.kyori.adventure.text.minimessage.MiniMessage.miniMessage()
                    .deserialize("<green>You received <white>" + formatted + "</white>.</green>"));
            }

            return true;
        }

        private boolean handleTake(CommandSender sender, String[] args) {
            if (args.length != 3) {
                sendMessage(sender, "<yellow>Usage: <white>/eco take <player> <amount></white></yellow>");
                return true;
            }

            OfflinePlayer target = resolveTarget(sender, args[1]);
            if (target == null) return true;

            Double amount = parseAmount(sender, args[2], true);
            if (amount == null) return true;

            // The pre-check reports the target's current balance when it is too low. withdraw can
            // still refuse, which gives its own message.
            double bal = manager.getBalance(target);
            if (bal < amount) {
                sendMessage(sender, "<red>Insufficient funds. <white>" + (target.getName() != null ? target.getName() : args[1]) + "</white> has <white>" + manager.format(bal) + "</white></red>");
                return true;
            }

            if (!manager.withdraw(target, amount)) {
                sendMessage(sender, "<red>Failed to take funds. Insufficient balance.</red>");
                return true;
            }

            String formatted = manager.format(amount);
            String targetName = target.getName() != null ? target.getName() : args[1];
            sendMessage(sender, "<green>Took <white>" + formatted + "</white> from <white>" + targetName + "</white>. New balance: <white>" + manager.format(manager.getBalance(target)) + "</white></green>");

            return true;
        }

        private boolean handleSet(CommandSender sender, String[] args) {
            if (args.length != 3) {
                sendMessage(sender, "<yellow>Usage: <white>/eco set <player> <amount></white></yellow>");
                return true;
            }

            OfflinePlayer target = resolveTarget(sender, args[1]);
            if (target == null) return true;

            // Passing false allows zero, so /eco set <player> 0 empties an account, while negative
            // amounts are refused.
            Double amount = parseAmount(sender, args[2], false);
            if (amount == null) return true;

            if (!manager.setBalance(target, amount)) {
                sendMessage(sender, "<red>Failed to set balance.</red>");
                return true;
            }

            String formatted = manager.format(amount);
            String targetName = target.getName() != null ? target.getName() : args[1];
            sendMessage(sender, "<green>Set <white>" + targetName + "</white>'s balance to <white>" + formatted + "</white></green>");
            return true;
        }

        private boolean handleReset(CommandSender sender, String[] args) {
            if (args.length != 2) {
                sendMessage(sender, "<yellow>Usage: <white>/eco reset <player></white></yellow>");
                return true;
            }

            OfflinePlayer target = resolveTarget(sender, args[1]);
            if (target == null) return true;

            // Reset uses the currently configured starting balance, which is re-read on each
            // reload.
            double starting = manager.getStartingBalance();
            if (!manager.setBalance(target, starting)) {
                sendMessage(sender, "<red>Failed to reset balance.</red>");
                return true;
            }

            String formatted = manager.format(starting);
            String targetName = target.getName() != null ? target.getName() : args[1];
            sendMessage(sender, "<green>Reset <white>" + targetName + "</white>'s balance to <white>" + formatted + "</white></green>");
            return true;
        }

        /**
         * Resolves an OfflinePlayer from a name argument.
         * Returns null and sends error message if not found.
         */
        private OfflinePlayer resolveTarget(CommandSender sender, String name) {
            // Lookup mirrors /balance and /pay: an online match first, where Bukkit.getPlayer
            // accepts a prefix, then an offline player who has joined before. Every failure
            // messages the sender before returning null.
            if (name == null || name.isEmpty()) {
                sendMessage(sender, "<red>Player not specified.</red>");
                return null;
            }
            Player online = Bukkit.getPlayer(name);
            if (online != null) return online;

            OfflinePlayer off = Bukkit.getOfflinePlayer(name);
            if (!off.hasPlayedBefore() && !off.isOnline()) {
                sendMessage(sender, "<red>Player not found: <white>" + name + "</white></red>");
                return null;
            }
            return off;
        }

        /**
         * Parses and validates an amount argument.
         * Returns null and sends error message if invalid.
         */
        private Double parseAmount(CommandSender sender, String raw, boolean mustBePositive) {
            // Two modes. mustBePositive rejects 0 and below (give, take), otherwise only negatives
            // are rejected (set). Example: "0" returns null with "greater than 0" for give, and
            // 0.0 for set.
            if (raw == null) {
                sendMessage(sender, "<red>Invalid amount.</red>");
                return null;
            }
            Double parsed = EconomyManager.parseAmount(raw);
            if (parsed == null) {
                sendMessage(sender, "<red>Invalid amount: <white>" + raw + "</white></red>");
                return null;
            }
            double amount = parsed;
            if (mustBePositive && amount <= 0) {
                sendMessage(sender, "<red>Amount must be greater than 0.</red>");
                return null;
            }
            if (!mustBePositive && amount < 0) {
                sendMessage(sender, "<red>Amount cannot be negative.</red>");
                return null;
            }
            return amount;
        }

        @Override
        protected java.util.List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // The first argument completes to the four subcommand names by lowercase prefix.
            if (args.length == 1) {
                String pref = args[0].toLowerCase();
                List<String> subs = List.of("give", "take", "set", "reset");
                List<String> out = new java.util.ArrayList<>();
                for (String s : subs) if (s.startsWith(pref)) out.add(s);
                return out;
            }
            // The second argument completes to online player names for any known subcommand,
            // matched on a case-insensitive prefix.
            if (args.length == 2 && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("take") || args[0].equalsIgnoreCase("set") || args[0].equalsIgnoreCase("reset"))) {
                String pref = args[1].toLowerCase();
                List<String> out = new java.util.ArrayList<>();
                for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(pref)) out.add(p.getName());
                }
                return out;
            }
            // The third slot offers a literal "<amount>" hint rather than a value. Reset takes no
            // amount, so it gets no suggestion there.
            if (args.length == 3 && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("take") || args[0].equalsIgnoreCase("set"))) {
                return List.of("<amount>");
            }
            return java.util.Collections.emptyList();
        }
    }
}
