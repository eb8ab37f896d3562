/*
 * Adapts the plugin's EconomyManager to Vault's Economy interface, with each query forwarded to
 * the manager. Deposit and withdraw turn the manager's boolean result into an EconomyResponse that
 * carries the requested amount and the balance read after the call.
 */
package me.cydarix.jettunified.modules.economy;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/**
 * Vault's Economy over the EconomyManager: EconomyModule registers it with the
 * ServicesManager so other plugins read, check, deposit and withdraw balances.
 */
public class JettEconomy implements Economy {
    private final EconomyManager manager;

    public JettEconomy(EconomyManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean isEnabled() {
        // Vault consumers call isEnabled; it reports whether the manager is available.
        return manager.isAvailable();
    }

    @Override
    public String getName() {
        return "JettUnified";
    }

    @Override
    public int fractionalDigits() {
        return manager.fractionalDigits();
    }

    @Override
    public String format(double amount) {
        return manager.format(amount);
    }

    @Override
    public String currencyNameSingular() {
        return manager.getCurrencyName();
    }

    @Override
    public String currencyNamePlural() {
        return manager.getCurrencyNamePlural();
    }

    /** Every player has an account, holding the starting balance until it changes. */
    @Override
    public boolean hasAccount(OfflinePlayer player) {
        // Any non-null player counts as having an account, and no separate account creation
        // happens here.
        return player != null;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return manager.getBalance(player);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return manager.has(player, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (!manager.withdraw(player, amount)) {
            // One failure message covers both reasons, since the manager's boolean does not say
            // which applied.
            return response(player, amount, ResponseType.FAILURE, "Insufficient funds or invalid amount");
        }
        return response(player, amount, ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (!manager.deposit(player, amount)) {
            return response(player, amount, ResponseType.FAILURE, "Invalid amount");
        }
        return response(player, amount, ResponseType.SUCCESS, null);
    }

    private EconomyResponse response(OfflinePlayer player, double amount, ResponseType type, String error) {
        // The balance is read after the operation, so on success it already includes the change.
        // For example, withdrawing 30 from 100 gives an amount of 30 and a balance of 70.
        return new EconomyResponse(amount, manager.getBalance(player), type, error);
    }
}
