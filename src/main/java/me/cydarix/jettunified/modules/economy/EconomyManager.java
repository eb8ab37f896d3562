package me.cydarix.jettunified.modules.economy;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Holds every balance in memory keyed by UUID. Each successful deposit, withdraw or setBalance
 * writes the whole map back through saveBalances. While disabled, reads return 0 or false and
 * every change is refused.
 */
public class EconomyManager {

    private final JettUnified plugin;
    private final EconomyModule module;

    // in-memory balances: uuid -> balance
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    // config values
    private boolean enabled = true; // real toggle
    private String currencyFormat = "$%amount%";
    private int decimals = 2; 
    private DecimalFormat decimalFormat; // raw formatter (no grouping) used by formatRaw()
    private double startingBalance = 0.0;
    private String currencySingular = "Dollar";
    private String currencyPlural = "Dollars";

    // vault bridge flag
    private boolean vaultBridgeEnabled = false;
    // grouped formatter (with commas) used for display
    private DecimalFormat formattedDecimalFormat;

    public EconomyManager(JettUnified plugin, EconomyModule module) {
        this.plugin = plugin;
        this.module = module;

        // raw format (no grouping)
        decimalFormat = new DecimalFormat("0.00");
        // These formatters fix two decimals until loadConfig rebuilds them. For example, 1234.5
        // gives "1234.50" raw and "1,234.50" grouped.
        decimalFormat.setMaximumFractionDigits(decimals);
        decimalFormat.setMinimumFractionDigits(decimals);
        decimalFormat.setGroupingUsed(false);

        // formatted (grouped) format used for display with %amount%
        formattedDecimalFormat = new DecimalFormat("0.00");
        formattedDecimalFormat.setMaximumFractionDigits(decimals);
        formattedDecimalFormat.setMinimumFractionDigits(decimals);
        formattedDecimalFormat.setGroupingUsed(true);
    }

    // ---------------- Config / init ----------------

    /**
     * Full config loader.
     */
    public void loadConfig(boolean enabled,
                           String currencyFormat,
                           int decimals,
                           double startingBalance,
                           String singular,
                           String plural) {
        this.enabled = enabled;
        this.currencyFormat = (currencyFormat == null || currencyFormat.isEmpty()) ? "$%amount%" : currencyFormat;
        // allow 0..4 (clamp)
        this.decimals = Math.max(0, Math.min(4, decimals));
        this.startingBalance = Math.max(0.0, startingBalance);
        this.currencySingular = (singular == null || singular.isEmpty()) ? "Dollar" : singular;
        this.currencyPlural = (plural == null || plural.isEmpty()) ? "Dollars" : plural;

        // build pattern with fixed decimals (pad zeros)
        StringBuilder pattern = new StringBuilder("0");
        // With 3 decimals the pattern is "0.000". With 0 it is just "0", so no decimal point is
        // printed and 12.7 formats as "13".
        if (this.decimals > 0) {
            pattern.append(".");
            pattern.append("0".repeat(this.decimals));
        }

        // raw formatter (no grouping) for formatRaw()
        DecimalFormat dfRaw = new DecimalFormat(pattern.toString());
        dfRaw.setMaximumFractionDigits(this.decimals);
        dfRaw.setMinimumFractionDigits(this.decimals);
        dfRaw.setGroupingUsed(false);
        this.decimalFormat = dfRaw;

        // formatted (grouped) formatter for display
        DecimalFormat dfFmt = new DecimalFormat(pattern.toString());
        dfFmt.setMaximumFractionDigits(this.decimals);
        dfFmt.setMinimumFractionDigits(this.decimals);
        dfFmt.setGroupingUsed(true); // <-- commas enabled
        // With 2 decimals, 1234567.5 formats as "1,234,567.50". The separator characters come from
        // the default locale's DecimalFormat symbols.
        dfFmt.setGroupingSize(3);
        this.formattedDecimalFormat = dfFmt;
    }

    /**
     * Lightweight loader (keeps previously set singular/plural/startingBalance).
     */
    public void loadConfig(boolean enabled, String currencyFormat, int decimals) {
        loadConfig(enabled, currencyFormat, decimals, this.startingBalance == 0.0 ? 0.0d : this.startingBalance, 
                currencySingular, currencyPlural);
    }

    // ---------------- Storage load/save ----------------

    /**
     * Loads balances from the module's storage (balances section). If missing uses starting balance.
     */
    public void loadBalances() {
        // Clearing first makes a reload replace the map rather than merge into it. With no storage
        // the map stays empty and every player reads as the starting balance.
        balances.clear();
        if (module.getStorage() == null) return;

        try {
            if (module.getStorage().contains("balances")) {
                ConfigurationSection sec = module.getStorage().getConfigurationSection("balances");
                if (sec != null) {
                    // Keys that are not valid UUIDs are skipped silently. A non-numeric value
                    // falls back to the starting balance.
                    for (String k : sec.getKeys(false)) {
                        try {
                            UUID uid = UUID.fromString(k);
                            double bal = sec.getDouble(k, startingBalance);
                            balances.put(uid, bal);
                        } catch (IllegalArgumentException ignored) { }
                    }
                }
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("[Economy] Failed to load balances: " + ex.getMessage());
        }
    }

    /**
     * Saves the in-memory balances map to storage.
     */
    public void saveBalances() {
        if (module.getStorage() == null) return;
        try {
            // wipe existing balances section then write all
            module.getStorage().set("balances", null);
            for (Map.Entry<UUID, Double> e : balances.entrySet()) {
                module.getStorage().set("balances." + e.getKey().toString(), e.getValue());
            }
            module.saveStorage();
        } catch (Exception ex) {
            plugin.getLogger().warning("[Economy] Failed to save balances: " + ex.getMessage());
        }
    }

    // ---------------- Vault bridge ----------------

    public void setVaultBridgeEnabled(boolean enabled) {
        this.vaultBridgeEnabled = enabled;
    }

    public boolean isVaultBridgeEnabled() {
        return vaultBridgeEnabled;
    }

    // ---------------- getters for config-state ----------------

    public boolean isEnabledConfig() { return enabled; }
    public boolean isAvailable() { return enabled; }
    public boolean isVaultInstalled() {
        return Bukkit.getPluginManager().getPlugin("Vault") != null;
    }

    // ---------------- Balance operations ----------------

    /**
     * Gets balance as double. If player null returns 0.
     */
    public double getBalance(OfflinePlayer player) {
        if (player == null) return 0.0;
        if (!enabled) return 0.0;

        UUID uid = player.getUniqueId();
        // A player with no entry reads as the starting balance, but nothing is stored until a
        // balance change puts an entry in.
        return balances.getOrDefault(uid, startingBalance);
    }

    public double getBalance(Player player) {
        if (player == null) return 0.0;
        return getBalance((OfflinePlayer) player);
    }

    /**
     * Checks whether the player has at least amount.
     */
    public boolean has(OfflinePlayer player, double amount) {
        // A negative amount never passes. An amount of 0 passes for any enabled player, since
        // balances are never below 0.
        if (player == null || amount < 0) return false;
        if (!enabled) return false;
        return getBalance(player) >= amount;
    }

    public boolean has(Player player, double amount) {
        if (player == null) return false;
        return has((OfflinePlayer) player, amount);
    }

    /**
     * Deposit amount (must be >= 0). Returns true on success.
     */
    public synchronized boolean deposit(OfflinePlayer player, double amount) {
        if (player == null || amount < 0) return false;
        if (!enabled) return false;
        // A zero deposit reports success without touching the map or saving.
        if (amount == 0) return true;

        UUID uid = player.getUniqueId();
        double cur = getBalance(player);
        double next = cur + amount;
        balances.put(uid, next);
        // Every change rewrites and saves all balances, so its cost grows with the number of
        // stored players.
        saveBalances();
        return true;
    }

    public synchronized boolean deposit(Player player, double amount) {
        return deposit((OfflinePlayer) player, amount);
    }

    /**
     * Withdraw amount (must be >= 0). Returns true if success (amount deducted and >= 0 allowed).
     * Will not allow negative balances; if insufficient funds returns false.
     */
    public synchronized boolean withdraw(OfflinePlayer player, double amount) {
        if (player == null || amount < 0) return false;
        if (!enabled) return false;
        if (amount == 0) return true;

        if (!has(player, amount)) return false;

        UUID uid = player.getUniqueId();
        double cur = getBalance(player);
        double next = cur - amount;
        if (next < 0) next = 0.0; // just in case caller miscalculates
        balances.put(uid, next);
        saveBalances();
        return true;
    }

    public synchronized boolean withdraw(Player player, double amount) {
        return withdraw((OfflinePlayer) player, amount);
    }

    /**
     * Set balance to exact amount (>=0). Returns true on success.
     */
    public synchronized boolean setBalance(OfflinePlayer player, double amount) {
        if (player == null || amount < 0) return false;
        if (!enabled) return false;

        balances.put(player.getUniqueId(), amount);
        saveBalances();
        return true;
    }

    public synchronized boolean setBalance(Player player, double amount) {
        return setBalance((OfflinePlayer) player, amount);
    }

    /**
     * Pay from one player to another. Atomic-ish (checks funds), returns true on success.
     */
    public synchronized boolean pay(OfflinePlayer from, OfflinePlayer to, double amount) {
        // Only strictly positive amounts can be paid. Self-payment is detected by UUID, so two
        // different objects for the same player are also refused.
        if (from == null || to == null || amount <= 0) return false;
        if (!enabled) return false;

        if (from.getUniqueId().equals(to.getUniqueId())) return false; // don't pay self

        if (!has(from, amount)) return false;

        // withdraw from 'from' then deposit to 'to'
        boolean withdrawn = withdraw(from, amount);
        if (!withdrawn) return false;

        boolean deposited = deposit(to, amount);
        if (!deposited) {
            // rollback withdrawal if deposit failed
            deposit(from, amount);
            return false;
        }

        // changes saved already by deposit & withdraw methods
        return true;
    }

    // ---------------- helpers: parse/format ----------------

    /**
     * Parses a string amount such as:
     *  - "1000", "1000.50"
     *  - "1k", "1K", "1.5k", "2b", "3m", "1t" (case-insensitive)
     * Returns the numeric value as double, or null if invalid format.
     *
     * NOTE: this parser only accepts strictly numeric forms + a single optional suffix.
     * Anything like "hello", "1x2b", ".k", "4..5k", trailing letters etc will be rejected.
     */
    public static Double parseAmount(String input) {
        // Examples: "1.5k" is 1500 and "2B" is 2000000000. "1e3", "-5" and "1km" return null.
        if (input == null) return null;
        String s = input.trim();
        if (s.isEmpty()) return null;

        // normalize to lower-case for suffix checks
        String lower = s.toLowerCase();

        // find suffix if present (only last char considered)
        char suffix = 0;
        String numPart = lower;
        // Checked on the lower-cased text so upper-case suffixes match too. Only the last
        // character can be a suffix.
        if (lower.endsWith("k") || lower.endsWith("m") || lower.endsWith("b") || lower.endsWith("t")) {
            suffix = lower.charAt(lower.length() - 1);
            numPart = lower.substring(0, lower.length() - 1);
            if (numPart.isEmpty()) return null; // just a suffix like "k" => invalid
            // if somehow numPart ends with another suffix, reject (like "1km")
            if (numPart.endsWith("k") || numPart.endsWith("m") || numPart.endsWith("b") || numPart.endsWith("t")) return null;
        }

        // allow only digits, optional single decimal point
        if (!numPart.matches("\\d+(\\.\\d+)?")){
            // a leading '.' like ".5" is rejected as well
            if (numPart.matches("\\d*\\.\\d+")) {
                return null;
            }
            return null;
        }

        // guard against multiple dots (matches() above already ensures one dot or none)
        double base;
        try {
            base = Double.parseDouble(numPart);
        } catch (NumberFormatException e) {
            return null;
        }

        if (Double.isNaN(base) || Double.isInfinite(base)) return null;
        if (base < 0) return null; // negative not allowed
        double multiplier = 1;
        switch (suffix) {
            case 'k': multiplier = 1_000d; break;
            case 'm': multiplier = 1_000_000d; break;
            case 'b': multiplier = 1_000_000_000d; break;
            case 't': multiplier = 1_000_000_000_000d; break;
            default: multiplier = 1; break;
        }

        double result = base * multiplier;
        if (Double.isNaN(result) || Double.isInfinite(result)) return null;
        if (result < 0) return null;
        // reject amounts above 1e15
        if (result > 1e15) return null;

        return result;
    }

    /**
     * Formats amount using the currencyFormat placeholder %amount%.
     */
    public String format(double amount) {
        try {
            // use grouped formatter so %amount% contains commas
            String amountStr = formattedDecimalFormat.format(amount);
            // With the default "$%amount%", 1234.5 becomes "$1,234.50". A format without %amount%
            // does not show the amount at all.
            return currencyFormat.replace("%amount%", amountStr);
        } catch (Exception e) {
            return formattedDecimalFormat.format(amount);
        }
    }

    /**
     * Raw format without group separators, keeps digits and decimals.
     */
    public String formatRaw(double amount) {
        return decimalFormat.format(amount); 
    }

    // ---------------- getters / helpers ----------------

    public String getCurrencyName() { return currencySingular; }
    public String getCurrencyNamePlural() { return currencyPlural; }
    public int getDecimals() { return decimals; }
    public String getCurrencyFormat() { return currencyFormat; }
    public double getStartingBalance() { return startingBalance; }

    public Map<UUID, Double> getAllBalances() {
        // Returns an unmodifiable snapshot, so callers cannot change balances through it. The
        // concurrent map never holds null values, which this copy would reject.
        return Map.copyOf(balances);
    }

    public int fractionalDigits() {
        return decimals;
    }
}
