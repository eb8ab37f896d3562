/*
 * Checks the item, chat and messaging commands through a console session, using the printed text
 * as the main evidence and reading Bukkit state directly where text is not enough. Its own start
 * joins Steve as operator and Alex as a plain player, then grants Alex six permission nodes with
 * one script line each, so Alex's commands run on those nodes rather than on operator rights. The
 * nickname test closes one session and opens a second on the same folder to check what survives a
 * restart. Each assertion looks at the string that type returns for the lines typed in that same
 * call.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Steve an operator, Alex a player granted the social commands. */
class AdminToolsSocialTest {
    @TempDir
    File serverFolder;

    static ConsoleSession start(File serverFolder) throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "op Steve", "join Alex");
        // Each name becomes the node jettunified.<name>; /give is not in this list and is typed
        // only from the console here.
        for (String node : new String[] {"msg", "ignore", "mail", "afk", "nick", "enchant"}) {
            console.type("perm Alex jettunified." + node);
        }
        return console;
    }

    @Test
    void giveHandsOverItemsAndAnswersUnknownNamesAndBadAmounts() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The console gives items by their lowercase name, and the 3 diamonds land in Alex's
            // first slot, slot 0.
            assertTrue(console.type("/give Alex diamond 3").contains("[console] Gave 3 diamond to Alex."));
            assertTrue(console.type("show Alex").contains("0: DIAMOND x3"));
            // The upper bound of 2304 is 36 slots of 64, the whole storage of a player inventory;
            // a word that is not a number gets the same range message.
            assertTrue(console.type("/give Alex diamond lots").contains("[console] The amount must be a whole number from 1 to 2304."));
            assertTrue(console.type("/give Ghost diamond").contains("[console] No player online named Ghost."));
            assertTrue(console.type("/give Alex unobtainium").contains("[console] Unknown item: unobtainium"));
        }
    }

    @Test
    void whatDoesNotFitDropsAtThePlayersFeet() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // 2304 diamonds fill all 36 storage slots, so neither of the 2 emeralds fits and they
            // are dropped in the world.
            console.type("/give Alex diamond 2304", "/give Alex emerald 2");
            // The first dropped item found must hold both emeralds.
            assertEquals(2, Bukkit.getWorld("world").getEntitiesByClass(Item.class).iterator().next().getItemStack().getAmount());
        }
    }

    @Test
    void enchantGoesUpToTheEnchantmentsHighestLevel() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // With nothing held, the command stops at the hand check even though the enchantment
            // name is valid.
            assertTrue(console.type("as Alex /enchant sharpness").contains("[Alex] Hold the item to enchant in your hand."));
            console.type("/give Alex diamond_sword");
            // The sword given through the console sits in slot 0, which is the main hand here.
            assertTrue(console.type("as Alex /enchant sharpness 5").contains("[Alex] Enchanted the item in your hand with sharpness 5."));
            // The enchantment map is compared through its string form, which lists the key and the
            // level.
            assertEquals("{minecraft:sharpness=5}", Bukkit.getPlayer("Alex").getInventory().getItemInMainHand().getEnchantments().toString());
            // Sharpness tops out at 5, so 6 and a word that is not a number share the range
            // message.
            assertTrue(console.type("as Alex /enchant sharpness 6").contains("[Alex] The level must be a whole number from 1 to 5."));
            assertTrue(console.type("as Alex /enchant sharpness two").contains("[Alex] The level must be a whole number from 1 to 5."));
            // speed is not accepted as an enchantment name and is reported as unknown.
            assertTrue(console.type("as Alex /enchant speed").contains("[Alex] Unknown enchantment: speed"));
        }
    }

    @Test
    void nickChangesTheShownNameAndSurvivesARestart() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            assertTrue(console.type("as Alex /nick Captain").contains("[Alex] You are now shown as Captain."));
            // Alex's chat reaches the other players under the nickname.
            assertTrue(console.type("as Alex hello").contains("[Steve] Captain: hello"));
            // The tab-list name follows the nickname as well.
            assertEquals("Captain", ((CraftPlayer) Bukkit.getPlayer("Alex")).getPlayerListName());
        }
        // The second session on the same folder opens only after the first has closed, and it
        // checks that the nickname was kept across the restart.
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            assertTrue(console.type("join Alex", "as Alex hi").contains("[Alex] Captain: hi"));
            // Once the admintools module is disabled by its path, chat shows the real name again,
            // so the nickname depends on the running module.
            console.plugin().getModuleManager().disableModule("commands/admintools");
            assertTrue(console.type("as Alex plain").contains("[Alex] Alex: plain"));
        }
    }

    @Test
    void nickRefusesBadNamesAndOtherPlayersNamesAndComesOff() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Another player's name is refused.
            assertTrue(console.type("as Alex /nick Steve").contains("[Alex] Steve is the name of another player."));
            // A nickname needs 3 to 16 letters, digits or underscores; "a!" breaks both the length
            // rule and the character rule.
            assertTrue(console.type("as Alex /nick a!").contains("[Alex] A nickname has 3 to 16 letters, digits or underscores."));
            // Alex's own name passes the check against other players' names.
            assertTrue(console.type("as Alex /nick Alex").contains("[Alex] You are now shown as Alex."));
            // off removes the nickname, so the chat that follows shows the real name.
            assertTrue(console.type("as Alex /nick off", "as Alex hey").contains("[Steve] Alex: hey"));
        }
    }

    @Test
    void afkEndsWhenThePlayerMovesToAnotherBlockOrChatsOrLeaves() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            assertTrue(console.type("as Alex /afk").contains("[Steve] Alex is now AFK."));
            // Alex starts at 0.5 64 0.5, and 0.9 64 0.9 is inside the same block, so AFK holds and
            // nothing is announced.
            assertFalse(console.type("move Alex 0.9 64 0.9").contains("AFK"));
            // A move into another block ends AFK, and the other players are told.
            assertTrue(console.type("move Alex 5 64 0").contains("[Steve] Alex is no longer AFK."));
            // A second /afk toggles AFK off again.
            assertTrue(console.type("as Alex /afk", "as Alex /afk").contains("[Steve] Alex is no longer AFK."));
            // Chatting also ends AFK, and Alex himself is told.
            assertTrue(console.type("as Alex /afk", "as Alex back").contains("[Alex] You are no longer AFK."));
            // Leaving clears AFK, so a move after rejoining announces nothing.
            assertFalse(console.type("as Alex /afk", "quit Alex", "join Alex", "move Alex 9 64 0").contains("no longer AFK"));
        }
    }

    @Test
    void ignoreKeepsThePlayersMessagesAndMailAway() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // /ignore toggles, so typing the same command again later lifts it.
            assertTrue(console.type("as Alex /ignore Steve").contains("[Alex] You now ignore Steve."));
            // An ignored sender is refused for private messages and for mail alike.
            assertTrue(console.type("as Steve /msg Alex hi").contains("[Steve] That player is ignoring you."));
            assertTrue(console.type("as Steve /mail send Alex hi").contains("[Steve] That player is ignoring you."));
            assertTrue(console.type("as Alex /ignore Steve").contains("[Alex] You no longer ignore Steve."));
            assertTrue(console.type("as Alex /ignore Alex").contains("[Alex] You cannot ignore yourself."));
            // Names are looked up among players who have played here, not only among those online.
            assertTrue(console.type("as Alex /ignore Ghost").contains("[Alex] No player named Ghost has played here."));
        }
    }

    @Test
    void mailReachesAnOfflinePlayerWhoIsToldAtJoin() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Alex goes offline first, so the mail is stored until he comes back.
            console.type("quit Alex");
            // The <red> tag comes back unchanged in the read line below.
            assertTrue(console.type("as Steve /mail send Alex <red>meet at spawn").contains("[Steve] Mail sent to Alex."));
            // The unread count is reported when Alex joins.
            assertTrue(console.type("join Alex").contains("[Alex] You have 1 unread mail. Read it with /mail read."));
            assertTrue(console.type("as Alex /mail read").contains("[Alex] Steve: <red>meet at spawn"));
            // After reading, a rejoin no longer mentions unread mail.
            assertFalse(console.type("quit Alex", "join Alex").contains("unread"));
            assertTrue(console.type("as Alex /mail clear", "as Alex /mail read").contains("[Alex] You have no mail."));
            // Mail is refused to a name that has never played here.
            assertTrue(console.type("as Alex /mail send Ghost hi").contains("[Alex] No player named Ghost has played here."));
            // Without a subcommand, the usage lists all three forms.
            assertTrue(console.type("as Alex /mail").contains("[Alex] Usage: /mail send <player> <message>, /mail read or /mail clear"));
        }
    }

    @Test
    void compassTellsTheWayThePlayerFaces() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Bukkit yaw 0 faces south, so a player who has just joined faces S at 0°.
            assertTrue(console.type("as Steve /compass").contains("[Steve] You face S (0°)."));
            CraftPlayer steve = (CraftPlayer) Bukkit.getPlayer("Steve");
            // setLocation on the CraftPlayer turns Steve without a command; a yaw of -100 is shown
            // as 260° (-100 + 360) and reported as E.
            steve.setLocation(new Location(steve.getWorld(), 0, 64, 0, -100, 0));
            assertTrue(console.type("as Steve /compass").contains("[Steve] You face E (260°)."));
        }
    }

    @Test
    void msgAndReplyReachTheOtherPlayerButNotAVanishedOne() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            String sent = console.type("as Steve /msg Alex hello");
            // Both sides get a line: the receiver sees who sent it, and the sender sees the
            // target.
            assertTrue(sent.contains("[Alex] [Steve -> me] hello") && sent.contains("[Steve] [me -> Alex] hello"), sent);
            // /r goes back to the last player who messaged Alex, which is Steve.
            assertTrue(console.type("as Alex /r hi").contains("[Steve] [Alex -> me] hi"));
            // /w and /tell are further names for the same command.
            assertTrue(console.type("as Alex /w Steve again").contains("[Steve] [Alex -> me] again"));
            // A target given without any message text gets the usage.
            assertTrue(console.type("as Alex /tell Steve").contains("[Alex] Usage: /tell <player> <message>"));
            assertTrue(console.type("as Alex /msg Ghost hey").contains("[Alex] No player online named Ghost."));
            assertTrue(console.type("as Alex /msg Alex hey").contains("[Alex] You cannot message yourself."));
            console.type("as Steve /vanish");
            // After Steve vanishes, he counts as not online for messages.
            assertTrue(console.type("as Alex /tell Steve hey").contains("[Alex] No player online named Steve."));
            // Reply cannot reach the vanished Steve either.
            assertTrue(console.type("as Alex /reply hey").contains("[Alex] You have nobody to reply to."));
        }
    }
}
