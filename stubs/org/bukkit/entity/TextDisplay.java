// Stand-in for the Paper API: a floating text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    /** The text, or null. */
    Component text();

    void text(Component text);

    void setAlignment(TextAlignment alignment);

    enum TextAlignment {
        /**
         * Only CENTER here; Paper's TextAlignment also has LEFT and RIGHT.
         */
        CENTER
    }
}
