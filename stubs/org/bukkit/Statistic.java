// Stand-in for the Paper API: the statistics the server counts for a player.
package org.bukkit;

public enum Statistic {
    /** The ticks played (online), despite its name. */
    PLAY_ONE_MINUTE,
    /** The blocks of a material the player broke. */
    MINE_BLOCK(Type.BLOCK);

    /** What a statistic counts per: nothing more, or an item, block or entity kind. */
    public enum Type { UNTYPED, ITEM, BLOCK, ENTITY }

    private final Type type;

    Statistic() {
        this(Type.UNTYPED);
    }

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
