// Stand-in for the Paper server's player: state in fields, every message printed as the player gets it.
package org.bukkit.craftbukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class CraftPlayer implements Player {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private final ServerPlayer handle = new ServerPlayer();
    private boolean online;
    private boolean op;
    private String playerListName;

    public CraftPlayer(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.playerListName = name;
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayedBefore(uuid);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    /** Granted permissions first, then the plugin.yml default (true, false, op, not op; op when undeclared). */
    @Override
    public boolean hasPermission(String permission) {
        if (permissions.contains(permission)) {
            return true;
        }
        return switch (server.getPluginManager().getPermissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void setPlayerListName(String name) {
        this.playerListName = name == null ? this.name : name;
    }

    public String getPlayerListName() {
        return playerListName;
    }

    @Override
    public void updateCommands() {
    }
}
