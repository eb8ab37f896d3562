// Stand-in for the Paper API: a player logs in from an address; a result other than ALLOWED refuses them with the kick message.
package org.bukkit.event.player;

import java.net.InetAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public PlayerLoginEvent(Player player, InetAddress address) {
        super(player);
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Component kickMessage() {
        return kickMessage;
    }

    public void kickMessage(Component message) {
        this.kickMessage = message;
    }

    public enum Result {
        ALLOWED,
        KICK_BANNED
    }
}
