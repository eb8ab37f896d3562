package me.cydarix.jettunified.modules.tab.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.flattener.FlattenerListener;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Texts of the tab module: MiniMessage tags, & and § colour codes (hex too) and newlines read into components.
 */
public final class TextUtil {
    /** A § or & code: &#RRGGBB, §x§R§R§G§G§B§B (or with &), or one colour or format letter. */
    private static final Pattern LEGACY = Pattern.compile(
            "[§&](?:#([0-9a-fA-F]{6})|[xX]((?:[§&][0-9a-fA-F]){6})|([0-9a-fA-Fk-oK-OrR]))");
    private static final String[] COLOURS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
            "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"};
    private static final String[] FORMATS = {"obfuscated", "bold", "strikethrough", "underlined", "italic"};

    private TextUtil() {
    }

    /** The text as a component: legacy codes become the MiniMessage tags they stand for; null or "" is empty. */
    public static Component deserialize(String text) {
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        Matcher matcher = LEGACY.matcher(text);
        StringBuilder mini = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(mini, Matcher.quoteReplacement(tag(matcher)));
        }
        matcher.appendTail(mini);
        return MiniMessage.miniMessage().deserialize(mini.toString());
    }

    /** A code as a tag; a colour resets the formats before it, as it does in the game. */
    private static String tag(Matcher code) {
        if (code.group(1) != null) {
            return "<reset><#" + code.group(1) + ">";
        }
        if (code.group(2) != null) {
            return "<reset><#" + code.group(2).replaceAll("[§&]", "") + ">";
        }
        char letter = Character.toLowerCase(code.group(3).charAt(0));
        if (letter == 'r') {
            return "<reset>";
        }
        return letter >= 'k' ? "<" + FORMATS[letter - 'k'] + ">"
                : "<reset><" + COLOURS[Character.digit(letter, 16)] + ">";
    }

    /** The text without its § and & codes. */
    public static String stripLegacy(String text) {
        return text == null ? "" : LEGACY.matcher(text).replaceAll("");
    }

    /** The component cut after so many visible characters (at most that many in the first part), styles kept. */
    public static Pair<Component, Component> splitComponent(Component component, int maxFirst) {
        TextComponent.Builder first = Component.text();
        TextComponent.Builder second = Component.text();
        Deque<Style> styles = new ArrayDeque<>();
        styles.push(Style.empty());
        int[] room = {Math.max(0, maxFirst)};
        ComponentFlattener.basic().flatten(component, new FlattenerListener() {
            @Override
            public void pushStyle(Style style) {
                styles.push(styles.peek().merge(style));
            }

            @Override
            public void component(String text) {
                int cut = Math.min(room[0], text.length());
                if (cut > 0 && Character.isHighSurrogate(text.charAt(cut - 1))) {
                    cut--;
                }
                room[0] = cut < text.length() ? 0 : room[0] - cut;
                if (cut > 0) {
                    first.append(Component.text(text.substring(0, cut), styles.peek()));
                }
                if (cut < text.length()) {
                    second.append(Component.text(text.substring(cut), styles.peek()));
                }
            }

            @Override
            public void popStyle(Style style) {
                styles.pop();
            }
        });
        return new Pair<>(first.build(), second.build());
    }

    /** Two values, as splitComponent returns them. */
    public static final class Pair<A, B> {
        private final A first;
        private final B second;

        public Pair(A first, B second) {
            this.first = first;
            this.second = second;
        }

        public A getFirst() {
            return first;
        }

        public B getSecond() {
            return second;
        }
    }
}
