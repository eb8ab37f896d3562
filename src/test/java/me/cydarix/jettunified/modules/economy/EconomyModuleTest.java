/*
 * Checks the economy module through its commands, through the Vault Economy provider it registers,
 * and through modules.yml and the runtime module manager. Most tests start from a session where
 * Steve is op with $100 and Alex is a non-op with $0, then assert on the printed lines or on the
 * services manager. Balances are written to disk, so a restart on the same folder must show them
 * again. Closing the session, turning the module off in modules.yml or disabling it at runtime
 * must each leave no Economy registration behind.
 */
package me.cydarix.jettunified.modules.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import me.cydarix.jettunified.ConsoleSession;
import me.cydarix.jettunified.modules.ModuleConsole;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EconomyModuleTest {
    /**
     * Each test gets a fresh server folder, which holds the plugin's balances and modules.yml.
     */
    @TempDir
    File serverFolder;

    /**
     * Steve gets op rights and $100, and Alex stays a non-op at $0, which is the state the
     * permission and amount checks below rely on.
     */
    private ConsoleSession startWithSteveAndAlex() throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "op Steve", "join Alex", "/eco give Steve 100");
        return console;
    }

    @Test
    void balanceShowsOwnAndOthersAndRefusesUnknownNames() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            assertTrue(console.type("as Steve /bal").contains("[Steve] Balance: $100.00"));
            assertTrue(console.type("as Steve /balance Alex").contains("[Steve] Balance of Alex: $0.00"));
            assertTrue(console.type("as Alex /bal Steve").contains("[Alex] You don't have permission to check others' balance."));
            assertTrue(console.type("/bal Nobody").contains("[console] Player not found: Nobody"));
        }
    }

    @Test
    void payMovesMoneyAndRefusesBadAmounts() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            // After paying $25, Steve has $100 - 25 = $75 and Alex has $25, which the last two
            // checks confirm.
            String paid = console.type("as Steve /pay Alex 25");
            assertTrue(paid.contains("[Steve] Paid $25.00 to Alex."));
            assertTrue(paid.contains("[Alex] Received $25.00 from Steve."));
            assertTrue(console.type("as Steve /pay Alex").contains("[Steve] Usage: /pay <player> <amount>"));
            // A negative number is rejected as an invalid amount, while zero parses and gets its
            // own message.
            assertTrue(console.type("as Steve /pay Alex -5").contains("[Steve] Invalid amount: -5"));
            assertTrue(console.type("as Steve /pay Alex 0").contains("[Steve] Amount must be greater than 0."));
            // The suffix k is read as thousands, so 1k is $1000 against Alex's $25.
            assertTrue(console.type("as Alex /pay Steve 1k").contains("[Alex] Insufficient funds. You have $25.00"));
            assertTrue(console.type("as Steve /pay Steve 5").contains("[Steve] You cannot pay yourself."));
            assertTrue(console.type("/pay Alex 5").contains("[console] Only players can use this command."));
            assertTrue(console.type("as Steve /bal").contains("Balance: $75.00"));
            assertTrue(console.type("as Alex /bal").contains("Balance: $25.00"));
        }
    }

    @Test
    void balanceTopRanksRichestFirstAndPages() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            console.type("/eco give Alex 250");
            String top = console.type("as Steve /baltop");
            assertTrue(top.indexOf("1. Alex: $250.00") < top.indexOf("2. Steve: $100.00"), top);
            assertTrue(top.contains("[Steve] Your Rank: #2 — $100.00"));
            // P0 to P9 receive $1 to $10, so there are twelve accounts: Alex $250, Steve $100,
            // then P9 down to P0, which puts P1 at $2 in rank 11.
            for (int i = 0; i < 10; i++) {
                console.type("join P" + i, "/eco give P" + i + " " + (i + 1));
            }
            // Asking for page 5 of those twelve accounts gives the last page, 2 of 2.
            String second = console.type("as Steve /balancetop 5");
            assertTrue(second.contains("Balance Top (Page 2/2)"), second);
            assertTrue(second.contains("11. P1: $2.00"));
            assertTrue(second.contains("« Page 2/2 »"));
            assertTrue(console.type("as Steve /baltop x").contains("[Steve] Invalid page number."));
        }
    }

    @Test
    void ecoGivesTakesSetsAndResets() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            // $100 - 30 leaves $70, so the following take of $500 is refused.
            assertTrue(console.type("/eco take Steve 30").contains("Took $30.00 from Steve. New balance: $70.00"));
            assertTrue(console.type("/eco take Steve 500").contains("Insufficient funds. Steve has $70.00"));
            // 1.5k reads as 1500 and is shown with a thousands separator.
            assertTrue(console.type("/eco set Alex 1.5k").contains("Set Alex's balance to $1,500.00"));
            assertTrue(console.type("/eco set Alex -1").contains("Invalid amount: -1"));
            assertTrue(console.type("/eco give Alex 0").contains("Amount must be greater than 0."));
            assertTrue(console.type("/eco reset Alex").contains("Reset Alex's balance to $0.00"));
            assertTrue(console.type("/eco give Ghost 5").contains("Player not found: Ghost"));
            assertTrue(console.type("/eco fly Steve").contains("Unknown subcommand."));
            assertTrue(console.type("as Alex /eco give Alex 5").contains("[Alex] You don't have permission to do that."));
        }
    }

    @Test
    void vaultProviderReadsChecksDepositsAndWithdraws() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            // The module registers its provider with Bukkit's services manager, and the test looks
            // it up there just as a Vault consumer would.
            Economy economy = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
            // Alex starts at $0, so after a deposit of 40 the reported balance is exactly 40.0.
            EconomyResponse deposit = economy.depositPlayer(Bukkit.getOfflinePlayer("Alex"), 40);
            assertTrue(deposit.transactionSuccess());
            assertEquals(40.0, deposit.balance);
            assertTrue(console.type("as Alex /bal").contains("[Alex] Balance: $40.00"));
            assertTrue(economy.has(Bukkit.getPlayer("Steve"), 100));
            // Withdrawing 41 from 40 fails and leaves the balance at 40.0.
            assertFalse(economy.withdrawPlayer(Bukkit.getPlayer("Alex"), 41).transactionSuccess());
            assertEquals(40.0, economy.getBalance(Bukkit.getPlayer("Alex")));
        }
    }

    @Test
    void balancesSurviveARestart() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            console.type("as Steve /pay Alex 25");
        }
        // Closing the first session has to remove the Economy registration before the second
        // session starts.
        assertTrue(Bukkit.getServicesManager().getRegistration(Economy.class) == null);
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            String shown = console.type("/bal Steve", "/bal Alex");
            assertTrue(shown.contains("Balance of Steve: $75.00"), shown);
            assertTrue(shown.contains("Balance of Alex: $25.00"), shown);
        }
    }

    @Test
    void economySwitchedOffInModulesYmlRegistersNoCommand() throws Exception {
        // A first session writes the default modules.yml, and its economy entry is then turned off
        // by text replacement before the next start.
        new ConsoleSession(serverFolder).close();
        File modules = new File(serverFolder, "plugins/JettUnified/modules.yml");
        Files.writeString(modules.toPath(), Files.readString(modules.toPath()).replace("economy: true", "economy: false"));
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            assertTrue(console.type("/bal Steve").contains("[console] Unknown command."));
            assertTrue(Bukkit.getServicesManager().getRegistration(Economy.class) == null);
        }
    }

    @Test
    void disablingEconomyAtRuntimeUnregistersItsCommandsAndProvider() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            // Disabling the module while the server runs has to unregister both the commands and
            // the provider.
            console.plugin().getModuleManager().disableModule("economy");
            assertTrue(console.type("as Steve /bal").contains("[Steve] Unknown command."));
            assertTrue(Bukkit.getServicesManager().getRegistration(Economy.class) == null);
        }
    }

    @Test
    void overrideExistingReplacesAHigherPriorityProvider() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            // The proxy answers "OtherEconomy" for every method and is registered under the Vault
            // plugin at High priority.
            Economy other = (Economy) Proxy.newProxyInstance(Economy.class.getClassLoader(), new Class<?>[] {Economy.class},
                    (proxy, method, args) -> "OtherEconomy");
            Bukkit.getServicesManager().register(Economy.class, other, Bukkit.getPluginManager().getPlugin("Vault"), ServicePriority.High);
            // Setting override-existing to true must leave JettEconomy as the provider that Bukkit
            // returns, even above the higher-priority one.
            ModuleConsole.set(console, "economy", "vault.override-existing", true);
            assertTrue(Bukkit.getServicesManager().getRegistration(Economy.class).getProvider() instanceof JettEconomy);
        }
    }
}
