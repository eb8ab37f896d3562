/*
 * Tests TextUtil's three text helpers: deserialize on mixed MiniMessage, & and § colour input,
 * stripLegacy on every code form, and splitComponent at a letter count. Each result is written
 * back to & codes by codes(), so a whole styled component can be compared as one string.
 */
package me.cydarix.jettunified.modules.tab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.cydarix.jettunified.modules.tab.util.TextUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.junit.jupiter.api.Test;

class TextUtilTest {
    /** A component written back with & codes, hex colours as &#rrggbb: each code shows the style from there on. */
    private static String codes(Component component) {
        return LegacyComponentSerializer.builder().character('&').hexColors().build().serialize(component);
    }

    @Test
    void deserializeReadsMiniMessageLegacyAndHexCodesAndNewlines() {
        // The §x§F§F§0§0§0§0 sequence and &#00FF00 both come back as lower-case &#rrggbb hex. The
        // <green> MiniMessage tag comes back as &a, and the newline is kept.
        assertEquals("&aMini&6Gold&lBold&#ff0000Hex&#00ff00Amp\nNext",
                codes(TextUtil.deserialize("<green>Mini&6Gold&lBold§x§F§F§0§0§0§0Hex&#00FF00Amp\nNext")));
        assertEquals("&lBold&cRed &rplain &nmini", codes(TextUtil.deserialize("§lBold&cRed &rplain <u>mini")),
                "a colour or &r ends the formats before it; MiniMessage tags still apply");
        // Both null and "" yield Component.empty() rather than an error.
        assertEquals(Component.empty(), TextUtil.deserialize(null));
        assertEquals(Component.empty(), TextUtil.deserialize(""));
    }

    @Test
    void stripLegacyTakesOutEveryCodeForm() {
        // &c, §l, &#12AB34 and the &x&1&2&3&4&5&6 hex form are all removed, leaving only "20 hp".
        assertEquals("20 hp", TextUtil.stripLegacy("&c20§l &#12AB34hp&x&1&2&3&4&5&6"));
        assertEquals("", TextUtil.stripLegacy(null));
    }

    @Test
    void splitComponentCutsAfterSoManyLettersKeepingStylesOnBothSides() {
        // With a cut at 8, the first part keeps "Hello Wo" (5 letters, a space, then "Wo"). The
        // second part, "rld", carries over both the red and the bold.
        TextUtil.Pair<Component, Component> split = TextUtil.splitComponent(TextUtil.deserialize("<red>Hello <bold>World"), 8);
        assertEquals("&cHello &lWo", codes(split.getFirst()));
        assertEquals("&c&lrld", codes(split.getSecond()));
        // Text shorter than the limit stays whole in the first part, and the second part is empty.
        assertEquals("", codes(TextUtil.splitComponent(Component.text("short"), 42).getSecond()));
    }
}
