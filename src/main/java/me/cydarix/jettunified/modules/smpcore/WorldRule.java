/*
 * Enumerates every world rule the module can toggle, pairing each with a config key, a display
 * name, a menu icon, lines shown when the rule is on, lines shown when it is off, and a short
 * note. path() joins SECTION and the key into the dotted config path for that rule, so the key
 * string, not the constant name, is what links a rule to its stored settings. Constants carry only
 * descriptive data; enforcement is done elsewhere.
 */
package me.cydarix.jettunified.modules.smpcore;

import org.bukkit.Material;

/**
 * Vanilla/world rule toggles with their config key, menu icon and info text.
 * Each rule's settings live under "world-rules.&lt;key&gt;".
 */
public enum WorldRule {

    /**
     * Argument order is key, display name, icon, enabled lines, disabled lines, note; every
     * constant here gives one to three enabled lines and exactly one disabled line, and some use
     * an empty note.
     */
    DISABLE_NETHER_PORTAL("disable-nether-portal", "Disable Nether Portals", Material.OBSIDIAN,
        new String[]{"Blocks Nether portal creation and use.", "Players cannot enter the Nether."},
        new String[]{"Nether portals work normally."},
        ""),

    DISABLE_END_PORTAL("disable-end-portal", "Disable End Portals", Material.END_PORTAL_FRAME,
        new String[]{"Blocks End portal use and entry.", "Players cannot enter the End."},
        new String[]{"End portals work normally."},
        "Portal frames can still be completed. Entry is blocked."),

    DISABLE_END_GATEWAY("disable-end-gateway", "Disable End Gateways", Material.ENDER_PEARL,
        new String[]{"Blocks End gateway teleportation."},
        new String[]{"End gateways work normally."},
        ""),

    /**
     * The note marks TNT as separate from the creeper, end crystal, bed and respawn anchor rules
     * that follow, each with its own key and toggle.
     */
    DISABLE_TNT("disable-tnt", "Disable TNT", Material.TNT,
        new String[]{"TNT explosions are cancelled."},
        new String[]{"TNT explodes normally."},
        "Only TNT. Creepers, crystals, beds and anchors are separate rules."),

    DISABLE_TNT_MINECART("disable-tnt-minecart", "Disable TNT Minecarts", Material.TNT_MINECART,
        new String[]{"TNT minecart explosions are cancelled."},
        new String[]{"TNT minecarts explode normally."},
        ""),

    DISABLE_END_CRYSTAL("disable-end-crystal", "Disable End Crystal Explosions", Material.END_CRYSTAL,
        new String[]{"End crystal explosions are cancelled."},
        new String[]{"End crystals explode normally."},
        "Placement is not blocked by this rule."),

    DISABLE_BED_EXPLOSION("disable-bed-explosion", "Disable Bed Explosions", Material.RED_BED,
        new String[]{"Beds cannot explode in the Nether or End."},
        new String[]{"Beds explode outside the Overworld."},
        "Sleeping in the Overworld is unaffected."),

    DISABLE_RESPAWN_ANCHOR("disable-respawn-anchor", "Disable Respawn Anchor Explosions", Material.RESPAWN_ANCHOR,
        new String[]{"Respawn anchor explosions are cancelled."},
        new String[]{"Anchors explode when misused."},
        "Only charged anchors outside the Nether. Nether spawn-setting is unaffected."),

    DISABLE_CREEPER("disable-creeper", "Disable Creeper Explosions", Material.GUNPOWDER,
        new String[]{"Creeper explosions are cancelled."},
        new String[]{"Creepers explode normally."},
        "Creepers still spawn and chase players."),

    DISABLE_WITHER_BLOCK_DAMAGE("disable-wither-block-damage", "Disable Wither Block Damage", Material.WITHER_SKELETON_SKULL,
        new String[]{"The Wither and its skulls cannot break blocks."},
        new String[]{"The Wither destroys blocks normally."},
        "The Wither itself still spawns and fights."),

    /**
     * This entry covers hostile spawning as a whole, while the two constants after it hold
     * per-dimension keys for the Nether and the End that its note text links to click variants on
     * this entry.
     */
    DISABLE_MOB_SPAWNING("disable-mob-spawning", "Disable Mob Spawning", Material.SPAWNER,
        new String[]{"Controls hostile mob spawning per dimension."},
        new String[]{"Hostile mobs spawn in every dimension."},
        "Hostile mobs only. Passive animals use their own rule."),

    /**
     * Key is "disable-hostile-spawning-nether", longer than the constant name suggests, so look
     * rules up by key() or path() rather than by deriving a string from the name.
     */
    DISABLE_HOSTILE_NETHER("disable-hostile-spawning-nether", "Disable Nether Hostile Spawning", Material.NETHERRACK,
        new String[]{"Blocks natural hostile mob spawning in the Nether."},
        new String[]{"Hostile mobs spawn in the Nether."},
        "Toggled with Right Click on Disable Mob Spawning."),

    DISABLE_HOSTILE_END("disable-hostile-spawning-end", "Disable End Hostile Spawning", Material.END_STONE,
        new String[]{"Blocks natural hostile mob spawning in the End."},
        new String[]{"Hostile mobs spawn in the End."},
        "Toggled with Shift + Right Click on Disable Mob Spawning."),

    /**
     * Passive spawning has its own key, separate from DISABLE_MOB_SPAWNING, matching the note on
     * that entry.
     */
    DISABLE_PASSIVE_SPAWNING("disable-passive-spawning", "Disable Passive Mob Spawning", Material.COW_SPAWN_EGG,
        new String[]{"Blocks natural animal spawning."},
        new String[]{"Animals spawn naturally."},
        "Hostile spawning is preserved. Hoglins count as hostile."),

    DISABLE_ANIMAL_BREEDING("disable-animal-breeding", "Disable Animal Breeding", Material.WHEAT,
        new String[]{"Animals cannot be bred."},
        new String[]{"Breeding works normally."},
        "Existing animals are unaffected."),

    DISABLE_PHANTOM_SPAWNING("disable-phantom-spawning", "Disable Phantom Spawning", Material.PHANTOM_MEMBRANE,
        new String[]{"Phantoms cannot spawn."},
        new String[]{"Phantoms spawn normally."},
        ""),

    DISABLE_VILLAGER_TRADING("disable-villager-trading", "Disable Villager Trading", Material.EMERALD,
        new String[]{"Players cannot open villager trades."},
        new String[]{"Villager trading works normally."},
        "Villagers and their AI are unaffected."),

    DISABLE_WANDERING_TRADER_TRADING("disable-wandering-trader-trading", "Disable Wandering Trader Trading",
        Material.WANDERING_TRADER_SPAWN_EGG,
        new String[]{"Players cannot trade with wandering traders."},
        new String[]{"Wandering trader trades work normally."},
        "Trader spawning and behavior are unaffected."),

    DISABLE_VILLAGER_BREEDING("disable-villager-breeding", "Disable Villager Breeding", Material.VILLAGER_SPAWN_EGG,
        new String[]{"Villagers cannot breed."},
        new String[]{"Villager breeding works normally."},
        ""),

    DISABLE_VILLAGER_RESTOCKING("disable-villager-restocking", "Disable Villager Restocking", Material.BARREL,
        new String[]{"Villagers cannot restock their trades."},
        new String[]{"Villagers restock normally."},
        "Trading itself is a separate rule."),

    /**
     * The three enabled lines here are the most of any constant; the note limits scope to
     * mob-caused block changes.
     */
    DISABLE_MOB_GRIEFING("disable-mob-griefing", "Disable Mob Griefing", Material.CREEPER_HEAD,
        new String[]{"Mobs cannot change blocks.", "Endermen cannot pick up blocks.", "Creeper blasts leave no craters."},
        new String[]{"Mobs modify the world normally."},
        "Creeper blasts still hurt. Falling blocks and player breaks are unaffected."),

    DISABLE_FIRE_SPREAD("disable-fire-spread", "Disable Fire Spread", Material.FLINT_AND_STEEL,
        new String[]{"Fire cannot spread to other blocks."},
        new String[]{"Fire spreads normally."},
        "Placing fire is not blocked."),

    DISABLE_LEAVES_DECAY("disable-leaves-decay", "Disable Leaves Decay", Material.OAK_LEAVES,
        new String[]{"Leaves never decay."},
        new String[]{"Leaves decay normally."},
        ""),

    DISABLE_CROP_TRAMPLING("disable-crop-trampling", "Disable Crop Trampling", Material.IRON_HOE,
        new String[]{"Farmland cannot be trampled by players or mobs."},
        new String[]{"Crops can be trampled."},
        "Crop growth is unaffected."),

    DISABLE_WATER_FLOW("disable-water-flow", "Disable Water Flow", Material.WATER_BUCKET,
        new String[]{"Water cannot flow or spread."},
        new String[]{"Water flows normally."},
        "Buckets and placed source blocks still work."),

    DISABLE_LAVA_FLOW("disable-lava-flow", "Disable Lava Flow", Material.LAVA_BUCKET,
        new String[]{"Lava cannot flow or spread."},
        new String[]{"Lava flows normally."},
        "Buckets and placed source blocks still work."),

    DISABLE_RAIDS("disable-raids", "Disable Raids", Material.CROSSBOW,
        new String[]{"Raids cannot start."},
        new String[]{"Raids occur normally."},
        "Already active raiders are not removed."),

    DISABLE_PILLAGER_PATROLS("disable-pillager-patrols", "Disable Pillager Patrols", Material.PILLAGER_SPAWN_EGG,
        new String[]{"Pillager patrols cannot spawn naturally."},
        new String[]{"Patrols spawn naturally."},
        "Spawners and commands still work."),

    DISABLE_NATURAL_WEATHER("disable-natural-weather", "Disable Natural Weather", Material.LIGHTNING_ROD,
        new String[]{"Rain and storms cannot start."},
        new String[]{"Weather changes naturally."},
        "Also blocks /weather rain while enabled."),

    DISABLE_NATURAL_REGEN("disable-natural-regen", "Disable Natural Regeneration", Material.GHAST_TEAR,
        new String[]{"Players do not regenerate health naturally."},
        new String[]{"Health regenerates naturally."},
        "Potions, food and healing commands still work."),

    DISABLE_NATURAL_HUNGER("disable-natural-hunger", "Disable Natural Hunger Loss", Material.COOKED_BEEF,
        new String[]{"Hunger bars never drain."},
        new String[]{"Hunger drains normally."},
        "Feeding and food effects still work."),

    DISABLE_FALL_DAMAGE("disable-fall-damage", "Disable Fall Damage", Material.FEATHER,
        new String[]{"Players take no fall damage."},
        new String[]{"Fall damage works normally."},
        ""),

    /**
     * Lava and fire damage are split into two keys that point at each other in their notes, so
     * toggling one leaves the other as configured.
     */
    DISABLE_LAVA_DAMAGE("disable-lava-damage", "Disable Lava Damage", Material.MAGMA_BLOCK,
        new String[]{"Players take no damage from lava."},
        new String[]{"Lava damage works normally."},
        "Fire damage has its own rule."),

    DISABLE_DROWNING("disable-drowning", "Disable Drowning", Material.PUFFERFISH,
        new String[]{"Players cannot drown."},
        new String[]{"Drowning works normally."},
        "Other water mechanics are unaffected."),

    DISABLE_FIRE_DAMAGE("disable-fire-damage", "Disable Fire Damage", Material.FIRE_CHARGE,
        new String[]{"Players take no damage from fire, burning or magma blocks."},
        new String[]{"Fire damage works normally."},
        "Lava damage has its own rule."),

    DISABLE_PVP("disable-pvp", "Disable PvP", Material.DIAMOND_SWORD,
        new String[]{"Players cannot damage other players.", "Melee, projectiles and tridents are blocked."},
        new String[]{"PvP works normally."},
        "Mobs and environmental damage are unaffected. Overrides team PvP."),

    DISABLE_TOTEM("disable-totem", "Disable Totem of Undying", Material.TOTEM_OF_UNDYING,
        new String[]{"Totems do not save players from death."},
        new String[]{"Totems work normally."},
        "Totems are not removed from inventories."),

    /**
     * Key uses the long form "disable-enchanted-golden-apples" while the constant is shortened,
     * another case where name and key differ.
     */
    DISABLE_ENCHANTED_GAPPLE("disable-enchanted-golden-apples", "Disable Enchanted Golden Apples",
        Material.ENCHANTED_GOLDEN_APPLE,
        new String[]{"Enchanted golden apples cannot be eaten."},
        new String[]{"Enchanted golden apples work normally."},
        "Normal golden apples still work."),

    DISABLE_ELYTRA("disable-elytra", "Disable Elytra", Material.ELYTRA,
        new String[]{"Players cannot glide with an elytra.", "Active gliding is stopped."},
        new String[]{"Elytra works normally."},
        "Creative and spectator flight are unaffected."),

    DISABLE_CRAFTING_TABLE("disable-crafting-table", "Disable Crafting Tables", Material.CRAFTING_TABLE,
        new String[]{"Crafting tables cannot be opened."},
        new String[]{"Crafting tables work normally."},
        "Inventory crafting is unaffected."),

    DISABLE_SMITHING_TABLE("disable-smithing-table", "Disable Smithing Tables", Material.SMITHING_TABLE,
        new String[]{"Smithing tables cannot be opened."},
        new String[]{"Smithing tables work normally."},
        ""),

    /**
     * Key is "disable-enchantment-table" though the constant says ENCHANT_TABLE.
     */
    DISABLE_ENCHANT_TABLE("disable-enchantment-table", "Disable Enchantment Tables", Material.ENCHANTING_TABLE,
        new String[]{"Enchantment tables cannot be opened."},
        new String[]{"Enchantment tables work normally."},
        ""),

    DISABLE_ANVIL("disable-anvil", "Disable Anvils", Material.ANVIL,
        new String[]{"Anvils cannot be opened."},
        new String[]{"Anvils work normally."},
        "All anvil variants are covered."),

    DISABLE_ENDER_CHEST("disable-ender-chest", "Disable Ender Chests", Material.ENDER_CHEST,
        new String[]{"Ender chests cannot be opened."},
        new String[]{"Ender chests work normally."},
        ""),

    /**
     * Last constant, ending with the semicolon that closes the constant list before the fields.
     */
    DISABLE_ENDER_PEARL("disable-ender-pearl", "Disable Ender Pearls", Material.ENDER_EYE,
        new String[]{"Ender pearls cannot be thrown."},
        new String[]{"Ender pearls work normally."},
        "");

    /**
     * Parent config section shared by all rules; changing it moves every path() result at once.
     */
    public static final String SECTION = "world-rules";

    /**
     * Stable identifier for config lookups; editing a key string changes what path() returns, so
     * entries stored under the old key no longer match.
     */
    private final String key;
    private final String displayName;
    private final Material icon;
    /**
     * Arrays are handed out as stored by the accessors below, so a caller that writes into one
     * changes the text for every user of that constant.
     */
    private final String[] enabledInfo;
    private final String[] disabledInfo;
    private final String note;

    WorldRule(String key, String displayName, Material icon, String[] enabledInfo, String[] disabledInfo, String note) {
        this.key = key;
        this.displayName = displayName;
        this.icon = icon;
        this.enabledInfo = enabledInfo;
        this.disabledInfo = disabledInfo;
        this.note = note;
    }

    public String key() {
        return key;
    }

    /**
     * Builds the full config path, e.g. DISABLE_TNT gives "world-rules" + "." + "disable-tnt" =
     * "world-rules.disable-tnt".
     */
    public String path() {
        return SECTION + "." + key;
    }

    public String displayName() {
        return displayName;
    }

    public Material icon() {
        return icon;
    }

    /**
     * Returns the shared array itself, not a copy; treat it as read-only.
     */
    public String[] enabledInfo() {
        return enabledInfo;
    }

    public String[] disabledInfo() {
        return disabledInfo;
    }

    /**
     * May be an empty string for rules without extra information, so callers that render it should
     * handle the empty case.
     */
    public String note() {
        return note;
    }
}
