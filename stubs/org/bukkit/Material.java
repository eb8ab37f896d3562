// Stand-in for the Paper API: the materials this plugin names.
package org.bukkit;

import java.util.EnumSet;

public enum Material {
    AIR,
    ANCIENT_DEBRIS,
    ANVIL,
    ARROW,
    BARREL,
    BARRIER,
    BEETROOTS,
    BLACK_STAINED_GLASS_PANE,
    BLAST_FURNACE,
    BOOK,
    BOOKSHELF,
    BOW,
    BREWING_STAND,
    CACTUS,
    CAMPFIRE,
    CARROTS,
    CHEST,
    CHIPPED_ANVIL,
    CHORUS_FRUIT,
    CLOCK,
    COCOA,
    COMMAND_BLOCK,
    COMPARATOR,
    COOKED_BEEF,
    COPPER_INGOT,
    COW_SPAWN_EGG,
    CRAFTING_TABLE,
    CREEPER_HEAD,
    CROSSBOW,
    DAMAGED_ANVIL,
    DIAMOND,
    DIAMOND_AXE,
    DIAMOND_HELMET,
    DIAMOND_ORE,
    DIAMOND_PICKAXE,
    DIAMOND_SWORD,
    DIRT,
    DISPENSER,
    DROPPER,
    EGG,
    ELYTRA,
    EMERALD,
    EMERALD_BLOCK,
    ENCHANTED_BOOK,
    ENCHANTED_GOLDEN_APPLE,
    ENCHANTING_TABLE,
    ENDER_CHEST,
    ENDER_EYE,
    ENDER_PEARL,
    END_CRYSTAL,
    END_PORTAL_FRAME,
    END_STONE,
    FARMLAND,
    FEATHER,
    FIRE,
    FIREWORK_ROCKET,
    FIRE_CHARGE,
    FISHING_ROD,
    FLINT_AND_STEEL,
    FURNACE,
    GHAST_TEAR,
    GOLD_INGOT,
    GRASS_BLOCK,
    GRAY_STAINED_GLASS,
    GRAY_STAINED_GLASS_PANE,
    GUNPOWDER,
    HOPPER,
    HOPPER_MINECART,
    IRON_BLOCK,
    IRON_HOE,
    IRON_INGOT,
    IRON_SWORD,
    LAVA,
    LAVA_BUCKET,
    LIGHTNING_ROD,
    LIME_DYE,
    LIME_STAINED_GLASS_PANE,
    LINGERING_POTION,
    MAGMA_BLOCK,
    NAME_TAG,
    NETHERITE_SCRAP,
    NETHERITE_SWORD,
    NETHERRACK,
    NETHER_STAR,
    NETHER_WART,
    OAK_DOOR,
    OAK_LEAVES,
    OAK_LOG,
    OAK_SAPLING,
    OAK_WOOD,
    OBSIDIAN,
    PAPER,
    PHANTOM_MEMBRANE,
    PILLAGER_SPAWN_EGG,
    PLAYER_HEAD,
    POTATOES,
    POTION,
    POWDER_SNOW,
    PUFFERFISH,
    RAW_COPPER,
    RAW_GOLD,
    RAW_IRON,
    RED_BED,
    REDSTONE_BLOCK,
    RED_DYE,
    RED_STAINED_GLASS_PANE,
    RESPAWN_ANCHOR,
    SHIELD,
    SMITHING_TABLE,
    SMOKER,
    SNOWBALL,
    SOUL_CAMPFIRE,
    SPAWNER,
    SPECTRAL_ARROW,
    SPLASH_POTION,
    STONE,
    STRIPPED_OAK_LOG,
    STRIPPED_OAK_WOOD,
    TIPPED_ARROW,
    TNT,
    TNT_MINECART,
    TOTEM_OF_UNDYING,
    TRAPPED_CHEST,
    TRIDENT,
    VILLAGER_SPAWN_EGG,
    WANDERING_TRADER_SPAWN_EGG,
    WATER,
    WATER_BUCKET,
    WHEAT,
    WHITE_BED,
    WIND_CHARGE,
    WITHER_SKELETON_SKULL;

    /** The material of that name, any case, with or without "minecraft:", or null. */
    public static Material matchMaterial(String name) {
        return getMaterial(name.toUpperCase().replaceFirst("^MINECRAFT:", ""));
    }

    /** The material of that name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }

    /** A block one can stand on: not air, liquid, fire or a plant. */
    public boolean isSolid() {
        return !isAir() && !EnumSet.of(WATER, LAVA, FIRE, WHEAT, CARROTS, POTATOES, BEETROOTS, NETHER_WART, COCOA,
                OAK_SAPLING).contains(this);
    }

    public boolean isAir() {
        return this == AIR;
    }
}
