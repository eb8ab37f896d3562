// Stand-in for the server internals: the completions of what a client is typing, sent to it.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ClientboundTabCompletePacket implements Packet {
    private final Suggestions suggestions;

    public ClientboundTabCompletePacket(Suggestions suggestions) {
        this.suggestions = suggestions;
    }

    public Suggestions getSuggestions() {
        return suggestions;
    }

    public static class Suggestions {
        private final List<Suggestion> suggestions;

        public Suggestions(List<Suggestion> suggestions) {
            this.suggestions = suggestions;
        }
    }

    public static class Suggestion {
        private final String text;

        public Suggestion(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
