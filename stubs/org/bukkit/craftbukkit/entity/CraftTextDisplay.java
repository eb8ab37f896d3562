// Stand-in for the Paper server's text display: its text, billboard and alignment kept in fields.
package org.bukkit.craftbukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

public class CraftTextDisplay extends CraftEntity implements TextDisplay {
    private Component text;
    /**
     * Null until set, unlike Paper, where a new display starts with the fixed billboard.
     */
    private Billboard billboard;
    private TextAlignment alignment;

    public CraftTextDisplay(Location location) {
        super(location);
    }

    @Override
    public Component text() {
        return text;
    }

    @Override
    public void text(Component text) {
        this.text = text;
    }

    public Billboard getBillboard() {
        return billboard;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public TextAlignment getAlignment() {
        return alignment;
    }

    @Override
    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }
}
