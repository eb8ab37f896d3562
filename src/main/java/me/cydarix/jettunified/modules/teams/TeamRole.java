/*
 * Converts stored role text to a team role by trimming and upper-casing it, and falls back to
 * MEMBER when the text is null or unknown.
 */
package me.cydarix.jettunified.modules.teams;

public enum TeamRole {
    OWNER,
    ADMIN,
    MEMBER;

    public static TeamRole fromString(String value) {
        if (value == null) {
            return MEMBER;
        }
        try {
            return TeamRole.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException exception) {
            return MEMBER;
        }
    }
}
