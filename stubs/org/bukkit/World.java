// Stand-in for the Paper API: a named world whose blocks are air until set, with block data, containers and entities.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest.Type;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.entity.CraftItem;
import org.bukkit.craftbukkit.entity.CraftMob;
import org.bukkit.craftbukkit.entity.CraftTNTPrimed;
import org.bukkit.craftbukkit.entity.CraftTextDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Environment environment;
    private final Map<String, Material> blocks = new HashMap<>();
    private final Map<String, BlockData> blockData = new HashMap<>();
    private final Map<String, EntityType> spawnedTypes = new HashMap<>();
    private final Map<String, Inventory> inventories = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<String, Object> gameRules = new LinkedHashMap<>();
    private long time;
    private boolean storm;
    private boolean thundering;

    public World(String name) {
        this(name, Environment.NORMAL);
    }

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    /** The world's id: the same for the same name. */
    public UUID getUID() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public Environment getEnvironment() {
        return environment;
    }

    /** Every chunk of the stand-in's worlds is loaded. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** Used by Block: the material at a position; a flat world's ground (grass, or netherrack) below y 64. */
    public Material getType(int x, int y, int z) {
        Material ground = y >= 64 ? Material.AIR : environment == Environment.NETHER ? Material.NETHERRACK
                : Material.GRASS_BLOCK;
        return blocks.getOrDefault(key(x, y, z), ground);
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    /** The y of the highest block that is not air at a column. */
    public int getHighestBlockYAt(int x, int z) {
        int y = getMaxHeight() - 1;
        while (y > getMinHeight() && getType(x, y, z).isAir()) {
            y--;
        }
        return y;
    }

    /** Where players arriving in this world from elsewhere land: above its middle. */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    /** Sets the time of day, in ticks (0 dawn, 6000 noon, 18000 midnight); the stand-in's clock does not run. */
    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    /** The stand-in's overworld is plains all over, its nether nether wastes. */
    public org.bukkit.block.Biome getBiome(Location location) {
        return environment == Environment.NETHER ? org.bukkit.block.Biome.NETHER_WASTES : org.bukkit.block.Biome.PLAINS;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule.getName(), value);
        return true;
    }

    /** What the console's show tells of the world: the time, the weather and the game rules set. */
    public String state() {
        StringBuilder state = new StringBuilder("time " + time + (storm ? thundering ? ", thunder" : ", rain" : ", clear"));
        gameRules.forEach((rule, value) -> state.append(", ").append(rule).append(' ').append(value));
        return state.toString();
    }

    /** A tree grows there on grass or dirt (a trunk of six logs under leaves, whatever the kind); false elsewhere. */
    public boolean generateTree(Location location, TreeType type) {
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        Material soil = getType(x, y - 1, z);
        if ((soil != Material.GRASS_BLOCK && soil != Material.DIRT) || !getType(x, y, z).isAir()) {
            return false;
        }
        for (int log = 0; log < 6; log++) {
            setType(x, y + log, z, Material.OAK_LOG);
        }
        setType(x, y + 6, z, Material.OAK_LEAVES);
        return true;
    }

    /**
     * The slots of the container block at a position, kept while the server runs: 27, or the 54 of a double chest;
     * a chest's are held by the chest, or by the DoubleChest.
     */
    public Inventory getBlockInventory(int x, int y, int z) {
        Material type = getType(x, y, z);
        return inventories.computeIfAbsent(key(x, y, z), key -> new Inventory(
                type == Material.CHEST || type == Material.TRAPPED_CHEST ? new Chest(getBlockAt(x, y, z)) : null,
                InventoryType.CHEST, 27, "Chest", new Location(this, x, y, z)));
    }

    /** Used by Block: sets the material, with its first data; a container's contents go with the old material. */
    public void setType(int x, int y, int z, Material type) {
        if (getType(x, y, z) == type) {
            return;
        }
        unpair(x, y, z);
        String key = key(x, y, z);
        blocks.put(key, type);
        blockData.remove(key);
        spawnedTypes.remove(key);
        inventories.remove(key);
    }

    /** Used by Block: a copy of the data at a position. */
    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = blockData.get(key(x, y, z));
        return data != null ? data.clone() : CraftBlockData.of(getType(x, y, z));
    }

    /** Used by Block: sets a copy of the data, and its material; a chest half pairs with the matching half beside it. */
    public void setBlockData(int x, int y, int z, BlockData data) {
        setType(x, y, z, ((CraftBlockData) data).getMaterial());
        unpair(x, y, z);
        blockData.put(key(x, y, z), data.clone());
        if (data instanceof org.bukkit.block.data.type.Chest chest && chest.getType() != Type.SINGLE) {
            // A left half's partner is a quarter turn clockwise from its facing, a right half's a quarter turn back.
            boolean left = chest.getType() == Type.LEFT;
            BlockFace side = turn(chest.getFacing(), left ? 1 : 3);
            Block partner = getBlockAt(x + side.getModX(), y, z + side.getModZ());
            if (partner.getType() == getType(x, y, z) && partner.getBlockData() instanceof org.bukkit.block.data.type.Chest other
                    && other.getFacing() == chest.getFacing() && other.getType() == (left ? Type.RIGHT : Type.LEFT)) {
                Block here = getBlockAt(x, y, z);
                pair(left ? here : partner, left ? partner : here);
            }
        }
    }

    /** The face a quarter turn clockwise (seen from above) from this one, times turns. */
    private static BlockFace turn(BlockFace face, int turns) {
        BlockFace[] round = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
        for (int index = 0; index < round.length; index++) {
            if (round[index] == face) {
                return round[(index + turns) % round.length];
            }
        }
        return face;
    }

    /** Two halves become one chest: the left one's slots first, then the right one's. */
    private void pair(Block left, Block right) {
        Inventory leftSlots = getBlockInventory(left.getX(), left.getY(), left.getZ());
        Inventory rightSlots = getBlockInventory(right.getX(), right.getY(), right.getZ());
        Inventory both = new Inventory(new DoubleChest(new Chest(left), new Chest(right)), InventoryType.CHEST, 54,
                "Large Chest", left.getLocation());
        for (int slot = 0; slot < 27; slot++) {
            both.setItem(slot, leftSlots.getItem(slot));
            both.setItem(27 + slot, rightSlots.getItem(slot));
        }
        inventories.put(key(left.getX(), left.getY(), left.getZ()), both);
        inventories.put(key(right.getX(), right.getY(), right.getZ()), both);
    }

    /** A double chest at this position splits back into two, each half keeping its own slots. */
    private void unpair(int x, int y, int z) {
        Inventory both = inventories.get(key(x, y, z));
        if (both == null || !(both.getHolder() instanceof DoubleChest pair)) {
            return;
        }
        Block[] halves = {((Chest) pair.getLeftSide()).getBlock(), ((Chest) pair.getRightSide()).getBlock()};
        for (int half = 0; half < 2; half++) {
            Block block = halves[half];
            String key = key(block.getX(), block.getY(), block.getZ());
            inventories.remove(key);
            Inventory single = getBlockInventory(block.getX(), block.getY(), block.getZ());
            for (int slot = 0; slot < 27; slot++) {
                single.setItem(slot, both.getItem(27 * half + slot));
            }
        }
    }

    /** Used by CreatureSpawner: what the spawner at a position spawns, or null. */
    public EntityType getSpawnedType(int x, int y, int z) {
        return spawnedTypes.get(key(x, y, z));
    }

    /** Used by CreatureSpawner. */
    public void setSpawnedType(int x, int y, int z, EntityType type) {
        spawnedTypes.put(key(x, y, z), type);
    }

    /** An item entity with a copy of the stack, lying at the location. */
    public Item dropItemNaturally(Location location, ItemStack item) {
        CraftItem dropped = new CraftItem(location, item);
        entities.add(dropped);
        return dropped;
    }

    /** Spawns an entity of a kind the stand-in makes (a TextDisplay), set up by the function before it is in the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        if (type != TextDisplay.class) {
            throw new IllegalArgumentException("The stand-in cannot spawn a " + type.getSimpleName());
        }
        T entity = type.cast(new CraftTextDisplay(location));
        function.accept(entity);
        entities.add(entity);
        return entity;
    }

    /** Spawns an entity of a kind the stand-in makes there: a mob /summon knows, or lit TNT. */
    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = type == EntityType.TNT ? new CraftTNTPrimed(location) : CraftMob.of(type.name(), location);
        if (entity == null) {
            throw new IllegalArgumentException("The stand-in cannot spawn a " + type);
        }
        entities.add(entity);
        return entity;
    }

    /** Used by the vanilla /summon: the entity comes into the world. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** Used by entities: a removed entity leaves the world. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** The players in this world, then its other entities. */
    private List<Entity> allEntities() {
        List<Entity> all = new ArrayList<>(getPlayers());
        all.addAll(entities);
        return all;
    }

    public List<Entity> getEntities() {
        return allEntities();
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    /** The entity with this UUID in this world, or null. */
    public Entity getEntity(UUID uuid) {
        for (Entity entity : allEntities()) {
            if (entity.getUniqueId().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** The entities within the given distances of the location on each axis that pass the filter. */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z && (filter == null || filter.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    public enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
