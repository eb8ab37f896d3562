/*
 * Checks through a console session the moderation rules that depend on time passing, on restarts
 * and on the protected area around a jail. Each test opens a session on its own temporary server
 * folder, either with the shared start helper or, after a restart, with a bare ConsoleSession on
 * the same folder, so only what the first session saved remains. Time-limited bans, mutes and jail
 * terms are one second long, and the tests sleep 1100 ms so the limit has passed before they check
 * it. Each test asserts on the text that the typed lines print.
 */
package me.cydarix.jettunified.modules.commands.moderation;

import static me.cydarix.jettunified.modules.commands.moderation.ModerationModuleTest.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the moderation commands rest on: time running out, restarts, jail protection. */
class ModerationRulesTest {
    /**
     * JUnit gives every test a fresh folder here, and the server keeps its plugin data in it, so a
     * second session opened on the same folder reads what the first one saved.
     */
    @TempDir
    File serverFolder;

    @Test
    void aTempbanLetsThePlayerBackOnceItsTimeHasPassed() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            assertTrue(console.type("/tempban Alex 1s", "join Alex").contains("You have been Temporarily Banned"));
            // Sleeping 1100 ms against a 1 s ban leaves a 100 ms margin past the end of the ban
            // before Alex tries to join again.
            Thread.sleep(1100);
            assertTrue(console.type("join Alex").contains("[Alex] Alex joined the game"));
        }
    }

    @Test
    void anEndedMuteLiftsAndTheCleanupTellsThePlayer() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            console.type("/mute Alex 1s");
            Thread.sleep(1100);
            // The first half checks that chat passes again once the mute has run out.
            assertTrue(console.type("as Alex back again", "tick").contains("[Steve] Alex: back again"));
            console.type("/mute Alex 1s");
            Thread.sleep(1100);
            // The second mute is never followed by a chat line, so the notice here can only come
            // from the cleanup that runs while the 1200 ticks pass.
            assertTrue(console.type("tick 1200").contains("[Alex] Your mute has ended."));
        }
    }

    @Test
    void aJailTermEndsByItself() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The cell is set where Steve stands, at 100 64 100, and release moves Alex away from
            // it to 0.5 64.0 0.5, so both the teleport and the message must appear.
            console.type("move Steve 100 64 100", "as Steve /setjail cell", "/jail Alex cell 1s");
            Thread.sleep(1100);
            String released = console.type("tick 100");
            assertTrue(released.contains("[Alex] is now at world 0.5 64.0 0.5") && released.contains("[Alex] You have been released from jail."), released);
        }
    }

    @Test
    void aJailedPlayerWhoRejoinsIsTakenBackToTheJail() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Alex quits before being jailed, so the jailing is recorded while he is offline and
            // only the join can carry him to the cell at 100 64 100.
            console.type("move Steve 100 64 100", "as Steve /setjail cell", "quit Alex", "/jail Alex cell");
            assertTrue(console.type("join Alex").contains("[Alex] is now at world 100.0 64.0 100.0"));
        }
    }

    @Test
    void onlyThoseWhoMayBypassItBuildOrBreakNearAJail() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Alex gets two ores so he has one for each refused attempt.
            console.type("move Steve 100 64 100", "as Steve /setjail cell", "/give Alex diamond_ore 2", "/give Steve diamond_ore");
            // Placing at x 102 is two blocks from the cell at x 100, and breaking at 100 63 100 is
            // directly under it, so both are inside the protected range.
            String refused = console.type("place Alex 102 64 100", "break Alex 100 63 100");
            // Using equals rather than contains proves the two refusals are the only output, so
            // neither action went through.
            assertTrue(refused.equals("[Alex] Nobody may build within 2 blocks of a jail.\n".repeat(2)), refused);
            assertTrue(console.type("place Steve 102 64 100").contains("[Steve] places DIAMOND_ORE"));
            // At x 103 Alex is three blocks away, just outside the two-block range, so the same
            // placement now succeeds.
            assertTrue(console.type("place Alex 103 64 100").contains("[Alex] places DIAMOND_ORE"));
        }
    }

    /** Regression: an address ban was kept under ipbans.<address>, whose dots split the key, and was lost at a restart. */
    @Test
    void bansAndAddressBansOutlastARestart() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            console.type("join Bob", "/ban Bob", "/banip Alex");
        }
        // The first session was closed at the end of the block above, so this second session can
        // only refuse Bob and Alex if both bans were written to disk.
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            String refused = console.type("join Bob", "join Alex");
            assertTrue(refused.contains("[Bob] cannot join: ") && refused.contains("[Alex] cannot join: "), refused);
        }
    }

    /** Regression: nothing recorded the address a player joined from, so /banip on an offline player banned the name. */
    @Test
    void banipOnAnOfflinePlayerBansTheAddressTheyJoinedFrom() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            assertTrue(console.type("quit Alex", "/banip Alex").contains("[console] Banned the address 127.0.0.2."));
            assertTrue(console.type("join Alex").contains("[Alex] cannot join: "));
        }
    }

    /** Regression: loading purged the ended bans half-way, and the save that made lost what was not loaded yet. */
    @Test
    void warningsAndSocialSpyOutlastARestartWithAnEndedBanStored() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            console.type("/warn Alex griefing", "as Steve /socialspy", "/tempban Bob 1s");
        }
        // The sleep runs while no session is open, so the one-second tempban on Bob has ended by
        // the time the next session loads it and must be purged then.
        Thread.sleep(1100);
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // The warning and Steve's social spy were saved next to the ended ban, and both must
            // still be there after loading.
            assertTrue(console.type("/warncount Alex").contains("[console] Alex has 1 warnings."));
            assertTrue(console.type("join Steve", "join Alex", "as Alex /msg Steve hi").contains("[Steve] [Spy] Alex to Steve"));
        }
    }

    @Test
    void unbanipByNameLiftsTheBannedAddressAfterThePlayerJoinedFromAnother() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            console.type("/banip Alex", "join Alex 127.0.0.9", "quit Alex");
            assertTrue(console.type("/unbanip Alex", "join Alex").contains("[Alex] Alex joined the game"));
        }
    }

    @Test
    void aMutedPlayerCannotSendAPrivateMessageThroughANamespacedCommand() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The namespaced form of /msg must be blocked by the mute just like the plain command.
            assertTrue(console.type("/mute Alex", "as Alex /minecraft:msg Steve hi").contains("[Alex] You are muted (Permanent)"));
        }
    }
}
