/*
 * Hands out rising generation numbers from one shared counter, with static tracing hooks that take
 * a player or a task plus a generation.
 */
package me.cydarix.jettunified.util;

import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;

public final class TabTrace {

    /**
     * One counter for the whole process; AtomicLong keeps concurrent increments from handing out
     * the same number twice.
     */
    private static final AtomicLong GENERATION = new AtomicLong(0L);

    /**
     * Returns the value after incrementing, so the first call yields 1, while currentGeneration
     * reads 0 before any call.
     */
    public static long nextGeneration() { return GENERATION.incrementAndGet(); }
    public static long currentGeneration() { return GENERATION.get(); }

    public static void log(String writer, Player player, String before, String after, String reason) {}
    public static void logScheduled(String task, long gen) {}
    public static void logExecuting(String task, long gen) {}
    public static void logEvent(String event) {}
    public static void logTeamState(Player player, String reason) {}
}
