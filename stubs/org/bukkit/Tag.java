// Stand-in for the Paper API: a named group of materials, told apart here by their names.
package org.bukkit;

import java.util.function.Predicate;

/**
 * Membership is judged by the material's name here, unlike Paper, whose tags come from the
 * server's data.
 */
public final class Tag<T> {
    /** Every kind of leaves. */
    public static final Tag<Material> LEAVES = new Tag<>(material -> material.name().endsWith("_LEAVES"));

    private final Predicate<T> members;

    private Tag(Predicate<T> members) {
        this.members = members;
    }

    public boolean isTagged(T item) {
        return item != null && members.test(item);
    }
}
