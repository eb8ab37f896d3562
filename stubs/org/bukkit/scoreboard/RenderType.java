// Stand-in for the Paper API: how a client shows an objective's scores.
package org.bukkit.scoreboard;

public enum RenderType {
    INTEGER, HEARTS
}
