/*
 * A fixed lookup from each of the 54 GUI slots to a Bukkit player-inventory slot and a SlotType,
 * built once in a static block. The module uses it both to copy a target's inventory into the GUI
 * and to write GUI edits back, and unmapped slots are DECORATION with target -1.
 */
package me.cydarix.jettunified.modules.invsee;

public final class SlotMapping {

    private SlotMapping() {}

    public static final int GUI_SIZE = 54;

    private static final int[] GUI_TO_TARGET = new int[GUI_SIZE];
    private static final SlotType[] GUI_TO_TYPE = new SlotType[GUI_SIZE];

    static {
        // Every slot starts as decoration with target -1, and the sections below overwrite the 41
        // mapped slots.
        for (int i = 0; i < GUI_SIZE; i++) {
            GUI_TO_TYPE[i] = SlotType.DECORATION;
            GUI_TO_TARGET[i] = -1;
        }

        // Offhand: GUI slot 2 → player slot 40
        GUI_TO_TARGET[2] = 40;
        GUI_TO_TYPE[2] = SlotType.OFFHAND;

        // Armor: GUI slots 3-6 → player slots 39-36 (reversed)
        GUI_TO_TARGET[3] = 39; GUI_TO_TYPE[3] = SlotType.HELMET;
        GUI_TO_TARGET[4] = 38; GUI_TO_TYPE[4] = SlotType.CHESTPLATE;
        GUI_TO_TARGET[5] = 37; GUI_TO_TYPE[5] = SlotType.LEGGINGS;
        GUI_TO_TARGET[6] = 36; GUI_TO_TYPE[6] = SlotType.BOOTS;

        // Hotbar: GUI slots 9-17 (row 2) → player slots 0-8
        for (int i = 0; i < 9; i++) {
            int guiSlot = 9 + i;
            GUI_TO_TARGET[guiSlot] = i;
            GUI_TO_TYPE[guiSlot] = SlotType.HOTBAR;
        }

        // Player inventory: GUI slots 27-53 (rows 4-6) → player slots 9-35
        for (int i = 0; i < 27; i++) {
            // For example, i=13 gives row 1, column 4, which is GUI slot 40 and player slot 22.
            int row = i / 9;
            int col = i % 9;
            int guiSlot = 27 + (row * 9) + col;
            GUI_TO_TARGET[guiSlot] = 9 + i;
            GUI_TO_TYPE[guiSlot] = SlotType.STORAGE;
        }

        // Everything else is decoration
    }

    public static SlotType getType(int guiSlot) {
        // Out-of-range indices count as decoration instead of throwing.
        if (guiSlot < 0 || guiSlot >= GUI_SIZE) return SlotType.DECORATION;
        return GUI_TO_TYPE[guiSlot];
    }

    public static int getTargetSlot(int guiSlot) {
        // Out-of-range indices return -1, the same value a decoration slot holds.
        if (guiSlot < 0 || guiSlot >= GUI_SIZE) return -1;
        return GUI_TO_TARGET[guiSlot];
    }

    public static boolean isDecoration(int guiSlot) {
        return getType(guiSlot) == SlotType.DECORATION;
    }

    /**
     * Gives the same result as getTargetSlot.
     */
    public static int guiToTarget(int guiSlot) {
        return getTargetSlot(guiSlot);
    }
}
