// Stand-in for the Paper API: an online player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void setPlayerListName(String name);

    void updateCommands();

    boolean isSneaking();
}
