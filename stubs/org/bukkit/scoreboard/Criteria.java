// Stand-in for the Paper API: what an objective's scores count (here always what plugins set).
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria();

    private Criteria() {
    }

    public static Criteria create(String name) {
        return new Criteria();
    }
}
