// Stand-in for the server internals: a team and its players, added, changed or removed, sent to a client.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetPlayerTeamPacket implements Packet {
    private final String name;
    private final Method method;
    private final Component displayName;
    private final int options;
    private final Object collisionRule;
    private final int color;
    private final List<String> players;

    public ClientboundSetPlayerTeamPacket(String name, Method method, Component displayName, int options,
                                          Object collisionRule, int color, List<String> players) {
        this.name = name;
        this.method = method;
        this.displayName = displayName;
        this.options = options;
        this.collisionRule = collisionRule;
        this.color = color;
        this.players = players;
    }

    /** A packet that adds the team with these settings and players; fields is not kept. */
    public static ClientboundSetPlayerTeamPacket createAddOrModifyPacket(String name, Component displayName, int options,
            int fields, Object collisionRule, int color, Collection<String> players) {
        return new ClientboundSetPlayerTeamPacket(name, Method.ADD, displayName, options, collisionRule, color,
                new ArrayList<>(players));
    }

    public String getName() {
        return name;
    }

    public Method getMethod() {
        return method;
    }

    /** The same as getMethod(). */
    public Method getAction() {
        return method;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public int getOptions() {
        return options;
    }

    public Object getCollisionRule() {
        return collisionRule;
    }

    public int getColor() {
        return color;
    }

    /** The players, a list that may be changed. */
    public List<String> getPlayers() {
        return players;
    }

    public enum Method {
        ADD, REMOVE, CHANGE, ADD_ENTITIES, REMOVE_ENTITIES
    }
}
