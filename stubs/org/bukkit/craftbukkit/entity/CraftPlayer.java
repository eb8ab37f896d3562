// Stand-in for the Paper server's player: state in fields, every message printed as the player gets it.
package org.bukkit.craftbukkit.entity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

public class CraftPlayer implements Player {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private final ServerPlayer handle = new ServerPlayer();
    private boolean online;
    private boolean op;
    private String playerListName;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, InventoryType.ENDER_CHEST, 27, "Ender Chest");
    /** The player's own screen, seen when nothing is open: the 2x2 crafting grid and result over their items. */
    private final InventoryView ownScreen = new InventoryView(this, new Inventory(this, InventoryType.CRAFTING, 5, "Crafting"));
    private InventoryView openView;
    private ItemStack cursor;
    private final int entityId;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean collidable = true;
    private boolean sleepingIgnored;
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final Map<String, FixedMetadataValue> metadata = new HashMap<>();
    private Component displayName;
    private long lastLogin;
    private long lastSeen;
    private int ticksPlayed;
    private final Map<UUID, Set<Plugin>> hiddenBy = new HashMap<>();
    private final Map<Material, Integer> cooldownEnds = new EnumMap<>(Material.class);
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;
    private int fireTicks;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;
    private boolean invulnerable;
    private Long playerTime;
    private boolean playerTimeRelative;
    private Player killer;
    private boolean gliding;
    private InetSocketAddress address;
    private final Map<Material, Integer> mined = new EnumMap<>(Material.class);
    private Scoreboard scoreboard;
    /** What the client shows: each part of its scoreboard, and the tab list's header and footer. */
    private final Map<String, String> shown = new HashMap<>();
    private Component header = Component.empty();
    private Component footer = Component.empty();

    public CraftPlayer(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.playerListName = name;
        this.entityId = server.nextEntityId();
        this.location = server.getSpawn();
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /**
     * A new login starts seeing everyone, with its own name shown and listed, the main scoreboard and an empty tab
     * list header and footer, as a new connection does; the time of the login or the leave is kept.
     */
    public void setOnline(boolean online) {
        this.online = online;
        hiddenBy.clear();
        if (online) {
            displayName = null;
            playerListName = name;
            scoreboard = null;
            shown.clear();
            header = Component.empty();
            footer = Component.empty();
            lastLogin = System.currentTimeMillis();
        } else {
            lastSeen = System.currentTimeMillis();
        }
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public long getLastLogin() {
        return lastLogin;
    }

    @Override
    public long getLastSeen() {
        return lastSeen;
    }

    /** Used by the server at each tick the player is online. */
    public void tickPlayed() {
        ticksPlayed++;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        // This stub ignores the statistic argument and returns the ticks played for any statistic,
        // whereas Paper returns the count of the statistic asked for.
        return ticksPlayed;
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        // Only MINE_BLOCK is counted in this stub; Paper also keeps the other per-material
        // statistics, which give 0 here.
        return statistic == Statistic.MINE_BLOCK ? mined.getOrDefault(material, 0) : 0;
    }

    /** Used by the server when the player breaks a block. */
    public void countMined(Material material) {
        mined.merge(material, 1, Integer::sum);
    }

    /** Used by the server: the last login and leave, the ticks played and the blocks mined, kept under the path. */
    public void saveStatistics(ConfigurationSection players, String path) {
        players.set(path + ".last-login", lastLogin);
        players.set(path + ".last-seen", lastSeen);
        players.set(path + ".ticks-played", ticksPlayed);
        mined.forEach((material, count) -> players.set(path + ".mined." + material.name(), count));
    }

    /** Used by the server: reads back what saveStatistics kept. */
    public void loadStatistics(ConfigurationSection players, String path) {
        lastLogin = players.getLong(path + ".last-login", 0);
        lastSeen = players.getLong(path + ".last-seen", 0);
        ticksPlayed = players.getInt(path + ".ticks-played");
        ConfigurationSection minedCounts = players.getConfigurationSection(path + ".mined");
        if (minedCounts != null) {
            minedCounts.getKeys(false).forEach(material -> mined.put(Material.valueOf(material), minedCounts.getInt(material)));
        }
    }

    @Override
    public Component displayName() {
        return displayName != null ? displayName : Component.text(name);
    }

    @Override
    public void displayName(Component name) {
        this.displayName = name;
    }

    @Override
    public String getDisplayName() {
        return LegacyComponentSerializer.legacySection().serialize(displayName());
    }

    /** The stand-in's players gain no experience. */
    @Override
    public float getExp() {
        return 0;
    }

    /** The stand-in's players gain no experience. */
    @Override
    public int getLevel() {
        return 0;
    }

    /** The stand-in's players play on this machine. */
    @Override
    public int getPing() {
        return 0;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayedBefore(uuid);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean isPermissionSet(String permission) {
        return permissions.contains(permission);
    }

    /** Granted permissions first, then the plugin.yml default (true, false, op, not op; op when undeclared). */
    @Override
    public boolean hasPermission(String permission) {
        if (permissions.contains(permission)) {
            return true;
        }
        return switch (server.getPluginManager().getPermissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** A text with § colour codes, printed as the player reads it. */
    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + Server.plain(message));
    }

    /** Prints the change: everyone online sees the player listed so in the tab list. */
    @Override
    public void setPlayerListName(String name) {
        String before = playerListName;
        this.playerListName = name == null ? this.name : name;
        if (!playerListName.equals(before)) {
            server.print("[" + this.name + " tab] listed as: " + Server.plain(Component.text(playerListName)));
        }
    }

    @Override
    public String getPlayerListName() {
        return playerListName;
    }

    /** Prints the change, each line break as " / ". */
    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        this.header = header;
        this.footer = footer;
        String text = "header: " + Server.plain(header) + " | footer: " + Server.plain(footer);
        show("tab", text.equals("header:  | footer: ") ? "" : text.replace("\n", " / "));
    }

    @Override
    public void sendPlayerListHeader(Component header) {
        sendPlayerListHeaderAndFooter(header, footer);
    }

    @Override
    public void sendPlayerListFooter(Component footer) {
        sendPlayerListHeaderAndFooter(header, footer);
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : server.getScoreboardManager().getMainScoreboard();
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    /** Used by the server after each tick and console line: prints each part of the scoreboard shown otherwise now. */
    public void showScoreboard() {
        getScoreboard().view().forEach(this::show);
    }

    /** Prints a part of what the client shows when it changes ("(none)" when it goes). */
    private void show(String part, String text) {
        if (online && !text.equals(shown.getOrDefault(part, ""))) {
            shown.put(part, text);
            server.print("[" + name + " " + part + "] " + (text.isEmpty() ? "(none)" : text));
        }
    }

    /**
     * Does nothing in this stub; Paper resends the command list to the client, so that tab
     * completion follows the player's current permissions.
     */
    @Override
    public void updateCommands() {
    }

    @Override
    public boolean isSneaking() {
        // Always false in this stub; Paper reports whether the player is sneaking.
        return false;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    /** Prints the inventory's title and its items by slot, as the player now sees it. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        InventoryView view = new InventoryView(this, inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        inventory.getViewers().add(this);
        sendMessage("opens " + inventory.getTitle() + " (" + inventory.getSize() + " slots)");
        server.printItems("  ", inventory);
        return view;
    }

    /** A workstation's view opens on slots of its own, printed as an inventory opening; what is left in them stays there on closing. */
    @Override
    public InventoryView openAnvil(Location location, boolean force) {
        // This method and the other workstation openers below ignore both the location and force.
        // In Paper, with force false and no matching block at the location, nothing opens and null
        // is returned.
        return openInventory(new AnvilInventory(null, InventoryType.ANVIL, "Repair & Name"));
    }

    @Override
    public InventoryView openEnchanting(Location location, boolean force) {
        return openInventory(new Inventory(null, InventoryType.ENCHANTING, 2, "Enchant"));
    }

    @Override
    public InventoryView openGrindstone(Location location, boolean force) {
        return openInventory(new Inventory(null, InventoryType.GRINDSTONE, 3, "Repair & Disenchant"));
    }

    @Override
    public InventoryView openSmithingTable(Location location, boolean force) {
        return openInventory(new Inventory(null, InventoryType.SMITHING, 4, "Upgrade Gear"));
    }

    @Override
    public InventoryView openLoom(Location location, boolean force) {
        return openInventory(new Inventory(null, InventoryType.LOOM, 4, "Loom"));
    }

    @Override
    public InventoryView openStonecutter(Location location, boolean force) {
        return openInventory(new Inventory(null, InventoryType.STONECUTTER, 2, "Stonecutter"));
    }

    @Override
    public InventoryView openWorkbench(Location location, boolean force) {
        return openInventory(new CraftingInventory(null, InventoryType.WORKBENCH, 10, "Crafting"));
    }

    /** Closes the open inventory; what was on the cursor goes back into the player's inventory. */
    @Override
    public void closeInventory() {
        if (openView == null) {
            return;
        }
        InventoryView view = openView;
        openView = null;
        view.getTopInventory().getViewers().remove(this);
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
        sendMessage("closes " + view.getTopInventory().getTitle());
        if (view.getTopInventory().getLocation() != null) {
            server.containerMoved(view.getTopInventory().getLocation());
        }
    }

    /** A click on a raw slot of the open view, or of the own screen: the event first, then, unless cancelled, what the server does. */
    public void click(int rawSlot, ClickType click) {
        InventoryView view = openView != null ? openView : ownScreen;
        Inventory clicked = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack current = clicked.getItem(slot);
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click, action(click, current));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || (openView != null ? openView : ownScreen) != view) {
            return;
        }
        current = clicked.getItem(slot);
        if (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT) {
            if (current != null) {
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                clicked.setItem(slot, other.addItem(current).get(0));
            }
        } else if (cursor == null) {
            if (current != null) {
                int taken = click == ClickType.RIGHT ? (current.getAmount() + 1) / 2 : current.getAmount();
                cursor = current.clone();
                cursor.setAmount(taken);
                current.setAmount(current.getAmount() - taken);
                clicked.setItem(slot, current.getAmount() > 0 ? current : null);
            }
        } else if (current == null || (cursor.isSimilar(current) && current.getAmount() < current.getMaxStackSize())) {
            int room = current == null ? cursor.getMaxStackSize() : current.getMaxStackSize() - current.getAmount();
            int moved = Math.min(click == ClickType.RIGHT ? 1 : cursor.getAmount(), room);
            ItemStack placed = current == null ? cursor.clone() : current;
            placed.setAmount((current == null ? 0 : current.getAmount()) + moved);
            clicked.setItem(slot, placed);
            cursor.setAmount(cursor.getAmount() - moved);
            setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
        } else {
            clicked.setItem(slot, cursor);
            cursor = current;
        }
    }

    private InventoryAction action(ClickType click, ItemStack current) {
        if (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT) {
            return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        if (cursor == null) {
            return current == null ? InventoryAction.NOTHING
                    : click == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        }
        if (current == null || cursor.isSimilar(current)) {
            return click == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        }
        return InventoryAction.SWAP_WITH_CURSOR;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        // This stub finds only other online players in the same world. Paper's version returns
        // every entity in the box, including mobs and dropped items.
        List<Entity> nearby = new ArrayList<>();
        for (Player other : server.getOnlinePlayers()) {
            Location at = other.getLocation();
            if (other != this && at.getWorld() == getWorld() && Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    @Override
    public void playerListName(Component name) {
        setPlayerListName(name == null ? null : LegacyComponentSerializer.legacySection().serialize(name));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        LegacyComponentSerializer legacy = LegacyComponentSerializer.legacySection();
        server.print("[" + name + " title] " + Server.plain(legacy.deserialize(title)) + " / "
                + Server.plain(legacy.deserialize(subtitle)));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[" + name + " action bar] " + Server.plain(message));
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        flying &= allowFlight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean flying) {
        this.flying = flying && allowFlight;
    }

    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public boolean isSleepingIgnored() {
        return sleepingIgnored;
    }

    @Override
    public void setSleepingIgnored(boolean ignored) {
        this.sleepingIgnored = ignored;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public void setMetadata(String key, FixedMetadataValue value) {
        metadata.put(key, value);
    }

    @Override
    public void removeMetadata(String key, Plugin plugin) {
        metadata.computeIfPresent(key, (k, value) -> value.getOwningPlugin() == plugin ? null : value);
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    /** Prints the change when the other player disappears for this one. */
    @Override
    public void hidePlayer(Plugin plugin, Player other) {
        if (hiddenBy.computeIfAbsent(other.getUniqueId(), id -> new HashSet<>()).add(plugin)
                && hiddenBy.get(other.getUniqueId()).size() == 1) {
            sendMessage("no longer sees " + other.getName());
        }
    }

    /** Prints the change when the other player appears again for this one. */
    @Override
    public void showPlayer(Plugin plugin, Player other) {
        Set<Plugin> plugins = hiddenBy.get(other.getUniqueId());
        if (plugins != null && plugins.remove(plugin) && plugins.isEmpty()) {
            hiddenBy.remove(other.getUniqueId());
            sendMessage("sees " + other.getName() + " again");
        }
    }

    @Override
    public boolean canSee(Player other) {
        return !hiddenBy.containsKey(other.getUniqueId());
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("A player leaves by quitting");
    }

    @Override
    public boolean hasCooldown(Material material) {
        return cooldownEnds.getOrDefault(material, 0) > server.getCurrentTick();
    }

    @Override
    public void setCooldown(Material material, int ticks) {
        cooldownEnds.put(material, server.getCurrentTick() + ticks);
    }

    /** Full unless set: the stand-in's players do not get hungry by themselves. */
    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int level) {
        foodLevel = level;
    }

    @Override
    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    /** The stand-in's fire burns until put out. */
    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override
    public void setWalkSpeed(float speed) {
        // Neither this nor setFlySpeed checks the range in this stub; Paper throws
        // IllegalArgumentException for a speed below -1 or above 1.
        walkSpeed = speed;
    }

    @Override
    public void setFlySpeed(float speed) {
        flySpeed = speed;
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    @Override
    public void setPlayerTime(long time, boolean relative) {
        playerTime = time;
        playerTimeRelative = relative;
    }

    @Override
    public void resetPlayerTime() {
        playerTime = null;
    }

    /** What the console's show adds after the game mode: each way the player differs from a new one. */
    public String state() {
        return (flying ? ", flying" : "") + (health < 20 ? ", health " + health : "")
                + (foodLevel < 20 ? ", food " + foodLevel + " (saturation " + saturation + ")" : "")
                + (fireTicks > 0 ? ", on fire" : "") + (walkSpeed != 0.2f ? ", walk speed " + walkSpeed : "")
                + (flySpeed != 0.1f ? ", fly speed " + flySpeed : "") + (invulnerable ? ", invulnerable" : "")
                + (playerTime != null ? ", own time " + playerTime + (playerTimeRelative ? " ahead" : "") : "");
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public double getMaxHealth() {
        // Always 20 in this stub; Paper returns the player's max health attribute, which can be
        // changed.
        return 20;
    }

    /** At 0 the player dies (see Server.die). */
    @Override
    public void setHealth(double health) {
        if (health < 0 || health > 20) {
            throw new IllegalArgumentException("Health must be between 0 and 20, not " + health);
        }
        this.health = health;
        if (health == 0) {
            server.die(this);
        }
    }

    /** Takes the damage from the health; a player left at 0 dies. */
    @Override
    public void damage(double amount) {
        setHealth(Math.max(0, health - amount));
    }

    @Override
    public void damage(double amount, Entity source) {
        if (source instanceof Player player) {
            killer = player;
        }
        damage(amount);
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public Location getEyeLocation() {
        // The eye height is a fixed 1.62 here; Paper uses the eye height of the current pose,
        // which is lower when sneaking, swimming or gliding.
        return new Location(getWorld(), location.getX(), location.getY() + 1.62, location.getZ(), location.getYaw(),
                location.getPitch());
    }

    /** Follows the line of sight from the eyes in steps of 0.05 blocks. */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector direction = eye.getDirection();
        for (double distance = 0; distance <= maxDistance; distance += 0.05) {
            Block block = eye.add(direction.getX() * distance, direction.getY() * distance, direction.getZ() * distance)
                    .getBlock();
            if (block.getType().isSolid()) {
                return block;
            }
        }
        return null;
    }

    /** A fireball (the one kind the stand-in shoots) comes into the world at the player's eyes. */
    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity) {
        if (projectile != Fireball.class) {
            throw new IllegalArgumentException("The stand-in cannot shoot a " + projectile.getSimpleName());
        }
        // The velocity argument is ignored in this stub, so the fireball gets no motion; Paper
        // gives the projectile that velocity.
        CraftFireball fireball = new CraftFireball(getEyeLocation(), this);
        getWorld().addEntity(fireball);
        sendMessage("shoots a fireball");
        return projectile.cast(fireball);
    }

    /** Moves the player (without a PlayerTeleportEvent). */
    @Override
    public boolean teleport(Location location) {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, this.location, location, cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        World before = getWorld();
        this.location = location;
        sendMessage("is now at " + location);
        if (location.getWorld() != before) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        return true;
    }

    /** A move the player makes: the move event first, then, unless a handler cancelled it, the player is there. */
    public void move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, location, to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            sendMessage("stays at " + location);
            return;
        }
        location = to;
    }

    /** The stand-in's players sleep in no bed. */
    @Override
    public Location getBedSpawnLocation() {
        return null;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    /** Used by the server at each login. */
    public void setAddress(InetSocketAddress address) {
        this.address = address;
    }

    /** Prints the kick screen, then the player quits. */
    @Override
    public void kick(Component reason) {
        server.print("[" + name + "] is kicked: " + Server.plain(reason));
        server.quit(this);
    }

    /** Runs the command without the preprocess event, as a plugin making the player run it does. */
    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        sendMessage("hears " + sound);
    }

    @Override
    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ,
                              double extra) {
        sendMessage("sees " + count + " " + particle + " particles");
    }

    @Override
    public boolean isGliding() {
        return gliding;
    }

    @Override
    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    /**
     * Does nothing in this stub; Paper resends the player's whole inventory to the client.
     */
    @Override
    public void updateInventory() {
    }
}
