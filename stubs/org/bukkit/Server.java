// Stand-in for the Paper server: players, plugins, services, scheduler and commands kept in fields.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.netty.channel.embedded.EmbeddedChannel;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.block.Block;
import org.bukkit.block.data.type.Door;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftMob;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {
    private final PrintStream out;
    private final PrintStream log;
    private final Logger logger = newLogger("");
    private final File playersFile;
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandMap commandMap = new CommandMap();
    private final Map<UUID, CraftPlayer> known = new LinkedHashMap<>();
    /** Who is online on their first session: as on Paper, they have not played before until they leave. */
    private final Set<UUID> firstSessions = new HashSet<>();
    private final CommandSender console = new ConsoleSender();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private int lastEntityId;
    private int currentTick;
    private final List<Recipe> recipes = new ArrayList<>();
    private static final Set<Material> CONTAINERS = EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL);

    /** A server whose folder remembers in players.yml who has played before, with their items, times and statistics. */
    public Server(PrintStream out, PrintStream log, File folder) {
        this.out = out;
        this.log = log;
        this.playersFile = new File(folder, "players.yml");
        worlds.put("world", new World("world"));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        Bukkit.setServer(this); // before players.yml is read, for the skull owners of its items
        YamlConfiguration players = YamlConfiguration.loadConfiguration(playersFile);
        for (String id : players.getKeys(false)) {
            CraftPlayer player = new CraftPlayer(this, players.getString(id + ".name", null), UUID.fromString(id));
            player.setOp(players.getBoolean(id + ".op", false));
            load(players, id + ".inventory", player.getInventory());
            load(players, id + ".enderchest", player.getEnderChest());
            player.loadStatistics(players, id);
            known.put(player.getUniqueId(), player);
        }
        // The vanilla commands, also under "minecraft:" for when a plugin's command takes the plain name.
        for (Command vanilla : List.of(new GiveCommand(), new SetBlockCommand(), new KillCommand(), new SummonCommand())) {
            commandMap.getKnownCommands().put(vanilla.getName(), vanilla);
            commandMap.getKnownCommands().put("minecraft:" + vanilla.getName(), vanilla);
        }
        addSmelting("RAW_IRON", "IRON_INGOT");
        addSmelting("RAW_GOLD", "GOLD_INGOT");
        addSmelting("RAW_COPPER", "COPPER_INGOT");
        addSmelting("ANCIENT_DEBRIS", "NETHERITE_SCRAP");
        recipes.add(new ShapedRecipe(new ItemStack(Material.IRON_BLOCK), Map.of('#', Material.IRON_INGOT), "###", "###", "###"));
        recipes.add(new ShapelessRecipe(new ItemStack(Material.IRON_INGOT, 9), Material.IRON_BLOCK));
    }

    /** A furnace recipe, when the stand-in's Material has both materials. */
    private void addSmelting(String input, String result) {
        Material from = Material.getMaterial(input);
        Material to = Material.getMaterial(result);
        if (from != null && to != null) {
            recipes.add(new CookingRecipe<>(new ItemStack(to), new RecipeChoice.MaterialChoice(from)));
        }
    }

    private static void load(YamlConfiguration players, String path, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, players.getItemStack(path + "." + slot));
        }
    }

    /** Writes players.yml: every known player's name, op, inventory, ender chest, times and statistics. */
    public void savePlayers() {
        YamlConfiguration players = new YamlConfiguration();
        known.forEach((id, player) -> {
            players.set(id + ".name", player.getName());
            players.set(id + ".op", player.isOp());
            for (int slot = 0; slot < 41; slot++) {
                players.set(id + ".inventory." + slot, player.getInventory().getItem(slot));
            }
            for (int slot = 0; slot < 27; slot++) {
                players.set(id + ".enderchest." + slot, player.getEnderChest().getItem(slot));
            }
            player.saveStatistics(players, id.toString());
        });
        try {
            players.save(playersFile);
        } catch (IOException exception) {
            exception.printStackTrace(log);
        }
    }

    /** Prints one line of what the server shows: a message to a player or the console, an opened inventory. */
    public void print(String line) {
        out.println(line);
    }

    /** A text as the player reads it: no styles, and § colour codes inside the text taken out too. */
    public static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text).replaceAll("\u00a7.", "");
    }

    /** Prints an inventory's items by slot; a run of equal items in a row as one line "first-last". */
    public void printItems(String indent, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            int last = slot;
            while (item != null && last + 1 < inventory.getSize() && item.equals(inventory.getItem(last + 1))) {
                last++;
            }
            if (item != null) {
                print(indent + (last > slot ? slot + "-" + last : String.valueOf(slot)) + ": " + item);
            }
            slot = last;
        }
    }

    public PrintStream getLog() {
        return log;
    }

    /** A logger printing "[LEVEL] <prefix>message" to the server's log. */
    public Logger newLogger(String prefix) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.println("[" + record.getLevel() + "] " + prefix + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        List<CraftPlayer> online = new ArrayList<>();
        for (CraftPlayer player : known.values()) {
            if (player.isOnline()) {
                online.add(player);
            }
        }
        return online;
    }

    public boolean hasPlayedBefore(UUID uuid) {
        return known.containsKey(uuid) && !firstSessions.contains(uuid);
    }

    /**
     * Only an exact name, case ignored, matches in this stub. Bukkit's getPlayer(String) also
     * accepts the start of a name, which getPlayerExact does not.
     */
    public Player getPlayer(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public int nextEntityId() {
        return ++lastEntityId;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    /** Where new players start: above the middle of the first world. */
    public Location getSpawn() {
        return worlds.get("world").getSpawnLocation();
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public Player getPlayerExact(String name) {
        return getPlayer(name);
    }

    public Player getPlayer(UUID uuid) {
        CraftPlayer player = known.get(uuid);
        return player != null && player.isOnline() ? player : null;
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().toArray(new OfflinePlayer[0]);
    }

    /**
     * This stub takes any size, unlike Bukkit, which throws unless the size is a multiple of 9
     * from 9 to 54.
     */
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, InventoryType.CHEST, size, title);
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return createInventory(holder, size, plain(title));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        for (CraftPlayer player : known.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return new CraftPlayer(this, name, offlineId(name));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        CraftPlayer player = known.get(uuid);
        return player != null ? player : new CraftPlayer(this, null, uuid);
    }

    /**
     * A player logs in from an address (by default 127.0.0.N, N the player's place among those who have played) and,
     * unless a login handler refuses them (their kick screen is printed; null), joins over a new connection: the same
     * name always has the same UUID, as on an offline-mode server.
     */
    public CraftPlayer join(String name, InetAddress address) {
        UUID id = offlineId(name);
        CraftPlayer player = known.containsKey(id) ? known.get(id) : new CraftPlayer(this, name, id);
        if (address == null) {
            int place = new ArrayList<>(known.keySet()).indexOf(id);
            address = ipv4("127.0.0." + ((place < 0 ? known.size() : place) + 1));
        }
        player.setAddress(new InetSocketAddress(address, 0));
        PlayerLoginEvent login = new PlayerLoginEvent(player, address);
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print("[" + name + "] cannot join: " + plain(login.kickMessage()));
            return null;
        }
        if (known.putIfAbsent(id, player) == null) {
            firstSessions.add(id);
        }
        player.getHandle().connection = new ServerGamePacketListenerImpl(new Connection());
        player.setOnline(true);
        savePlayers();
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        broadcast(event.getJoinMessage());
        return player;
    }

    /** A player leaves: their connection is closed before plugins hear of it. */
    public void quit(Player player) {
        ((CraftPlayer) player).getHandle().connection.connection.channel.close();
        PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
        pluginManager.callEvent(event);
        player.closeInventory();
        ((CraftPlayer) player).setOnline(false);
        firstSessions.remove(player.getUniqueId());
        savePlayers();
        broadcast(event.getQuitMessage());
    }

    private void broadcast(String legacyMessage) {
        if (legacyMessage != null) {
            broadcast(LegacyComponentSerializer.legacySection().deserialize(legacyMessage));
        }
    }

    /**
     * One tick passes: the scheduler's due tasks run, then each online player's play time grows, the network loop runs
     * their channel tasks and their client shows their scoreboard as it now is.
     */
    public void tick() {
        currentTick++;
        scheduler.tick();
        for (Player player : getOnlinePlayers()) {
            ((CraftPlayer) player).tickPlayed();
            ((EmbeddedChannel) ((CraftPlayer) player).getHandle().connection.connection.channel).runPendingTasks();
            ((CraftPlayer) player).showScoreboard();
        }
    }

    /** The address written as four numbers from 0 to 255 with dots, or null. */
    public static InetAddress ipv4(String text) {
        String[] parts = text.split("\\.", -1);
        byte[] bytes = new byte[4];
        for (int i = 0; i < parts.length; i++) {
            if (parts.length != 4 || !parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                return null;
            }
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException impossible) {
            return null;
        }
    }

    /** A player chats: the chat event, then the line is broadcast unless a handler cancelled it. */
    public void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            broadcast(Component.text("<" + plain(player.displayName()) + "> " + message));
        }
    }

    /** A player sends a command line ("/..."): the preprocess event, then the command unless a handler cancelled it. */
    public void playerCommand(Player player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(player, line.substring(1));
        }
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        String label = parts[0].toLowerCase();
        Command command = commandMap.getKnownCommands().get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException exception) {
            exception.printStackTrace(log);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    public void broadcast(Component message) {
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player right-clicks a block: the interact event, then a door swings, a chest or barrel opens, or the ender chest. */
    public void useBlock(CraftPlayer player, Block block) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        Location at = block.getLocation();
        if (event.isCancelled()) {
            return;
        }
        if (block.getBlockData() instanceof Door door) {
            door.setOpen(!door.isOpen());
            block.setBlockData(door, false);
        } else if (block.getType() == Material.ENDER_CHEST) {
            player.openInventory(player.getEnderChest());
        } else if (CONTAINERS.contains(block.getType())
                && player.openInventory(at.getWorld().getBlockInventory(at.getBlockX(), at.getBlockY(), at.getBlockZ())) != null) {
            containerMoved(at);
        }
    }

    /** A player breaks a block: the break event, then unless cancelled its item drops, told in the drop event. */
    public void breakBlock(CraftPlayer player, Block block) {
        if (block.getType().isAir()) {
            return;
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        player.sendMessage("breaks " + block.getType());
        player.countMined(block.getType());
        World world = block.getWorld();
        List<Item> before = new ArrayList<>(world.getEntitiesByClass(Item.class));
        if (!event.isDropItems()) {
            block.setType(Material.AIR);
            return;
        }
        block.breakNaturally(player.getInventory().getItemInMainHand());
        List<Item> drops = new ArrayList<>(world.getEntitiesByClass(Item.class));
        drops.removeAll(before);
        pluginManager.callEvent(new BlockDropItemEvent(block, player, drops));
    }

    /** A player puts the block in hand down at a place, unless a handler cancels it. */
    public void placeBlock(CraftPlayer player, Block block) {
        ItemStack held = player.getInventory().getItem(0);
        if (held == null || !block.getType().isAir()) {
            return;
        }
        BlockPlaceEvent event = new BlockPlaceEvent(block, held, player);
        block.setType(held.getType());
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            block.setType(Material.AIR);
            return;
        }
        held.setAmount(held.getAmount() - 1);
        player.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
        player.sendMessage("places " + block.getType());
    }

    /** A player hits another: the damage event, and unless cancelled the other takes the damage. */
    public void attack(CraftPlayer attacker, Player target) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, target,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            target.damage(1.0, attacker);
            target.sendMessage("is hit by " + attacker.getName());
        }
    }

    /** A player eats or drinks what they hold, unless a handler cancels it. */
    public void consume(CraftPlayer player) {
        ItemStack held = player.getInventory().getItem(0);
        if (held == null) {
            print(player.getName() + " holds nothing");
            return;
        }
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(player, held);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            held.setAmount(held.getAmount() - 1);
            player.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
            player.sendMessage("consumes " + held.getType());
        }
    }

    /** A player tosses what they hold to the ground at their feet. */
    public void dropHeld(CraftPlayer player) {
        ItemStack held = player.getInventory().getItem(0);
        if (held != null) {
            player.getInventory().setItemInMainHand(null);
            player.getWorld().dropItemNaturally(player.getLocation(), held);
            player.sendMessage("drops " + held);
        }
    }

    /** A player picks up the items lying within two blocks, each unless a handler cancels it. */
    public void pickUp(CraftPlayer player) {
        for (Item item : player.getWorld().getEntitiesByClass(Item.class)) {
            if (item.getLocation().distance(player.getLocation()) > 2) {
                continue;
            }
            EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
            pluginManager.callEvent(event);
            if (event.isCancelled() || item.getItemStack() == null) {
                continue;
            }
            ItemStack left = player.getInventory().addItem(item.getItemStack()).get(0);
            player.sendMessage("picks up " + item.getItemStack());
            if (left == null) {
                item.remove();
            } else {
                item.setItemStack(left);
            }
        }
    }

    /** A container's lid opens or shuts: each player in its world is sent the block event and the sound. */
    public void containerMoved(Location at) {
        for (Player player : getOnlinePlayers()) {
            if (player.getWorld() == at.getWorld()) {
                sendPacket(player, new ClientboundBlockEventPacket(new BlockPos(at.getBlockX(), at.getBlockY(), at.getBlockZ())));
                sendPacket(player, new ClientboundSoundPacket(at.getBlockX() * 8 + 4, at.getBlockY() * 8 + 4, at.getBlockZ() * 8 + 4));
            }
        }
    }

    /** Sends a packet through the player's connection and prints it if it reached the client. */
    private void sendPacket(Player player, Packet packet) {
        ServerGamePacketListenerImpl connection = ((CraftPlayer) player).getHandle().connection;
        connection.send(packet);
        Object delivered = ((EmbeddedChannel) connection.connection.channel).readOutbound();
        if (delivered != null) {
            print("[" + player.getName() + "] packet " + delivered.getClass().getSimpleName());
        }
    }

    /** The vanilla /setblock: setblock <x> <y> <z> <material>, in the first world. */
    private final class SetBlockCommand extends Command {
        private SetBlockCommand() {
            super("setblock");
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            Material material = args.length > 3 ? Material.getMaterial(args[3].toUpperCase()) : null;
            if (material == null || !String.join(" ", args).matches("-?\\d+ -?\\d+ -?\\d+ .*")) {
                sender.sendMessage("Usage: /setblock <x> <y> <z> <material>");
                return false;
            }
            worlds.get("world").getBlockAt(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]))
                    .setType(material);
            sender.sendMessage("Changed the block at " + args[0] + ", " + args[1] + ", " + args[2]);
            return true;
        }
    }

    /** The vanilla /kill: kill <player>; the player's health drops to 0, so they die. */
    private final class KillCommand extends Command {
        private KillCommand() {
            super("kill");
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            Player player = args.length > 0 ? getPlayer(args[0]) : null;
            if (player == null) {
                sender.sendMessage("Usage: /kill <online player>");
                return false;
            }
            player.setHealth(0);
            return true;
        }
    }

    /** The vanilla /summon: summon <zombie|cow>, at the spawn. */
    private final class SummonCommand extends Command {
        private SummonCommand() {
            super("summon");
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            CraftMob mob = args.length > 0 ? CraftMob.of(args[0], getSpawn()) : null;
            if (mob == null) {
                sender.sendMessage("Usage: /summon <zombie|cow>");
                return false;
            }
            mob.getWorld().addEntity(mob);
            sender.sendMessage("Summoned new " + args[0].toLowerCase());
            return true;
        }
    }

    /**
     * Used by players whose health reaches 0: the items drop, the death message is broadcast unless cleared, and the
     * player respawns at the spawn with full health.
     */
    public void die(Player player) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                drops.add(item);
            }
        }
        PlayerDeathEvent death = new PlayerDeathEvent(player, drops, Component.text(player.getName() + " died"));
        pluginManager.callEvent(death);
        player.getInventory().clear();
        drops.forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        if (death.deathMessage() != null) {
            broadcast(death.deathMessage());
        }
        ((CraftPlayer) player).setLocation(getSpawn());
        player.setHealth(20);
        pluginManager.callEvent(new PlayerRespawnEvent(player));
    }

    /** The vanilla /give: give <player> <material>[[damage=<n>]] [amount] [potion type]. */
    private final class GiveCommand extends Command {
        private GiveCommand() {
            super("give");
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            Player player = args.length > 1 ? getPlayer(args[0]) : null;
            String[] damaged = args.length > 1 ? args[1].split("\\[damage=|]") : new String[0];
            Material material = args.length > 1 ? Material.getMaterial(damaged[0].toUpperCase()) : null;
            if (player == null || material == null || (args.length > 2 && !args[2].matches("\\d+"))
                    || !args[1].matches("[^\\[]*(\\[damage=\\d+])?")) {
                sender.sendMessage("Usage: /give <online player> <material>[[damage=<n>]] [amount] [potion type]");
                return false;
            }
            int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
            ItemStack item = new ItemStack(material, amount);
            if (damaged.length > 1 && item.getItemMeta() instanceof Damageable damageable) {
                damageable.setDamage(Integer.parseInt(damaged[1]));
                item.setItemMeta(damageable);
            }
            if (args.length > 3 && item.getItemMeta() instanceof PotionMeta potion) {
                potion.setBasePotionType(PotionType.valueOf(args[3].toUpperCase()));
                item.setItemMeta(potion);
            }
            player.getInventory().addItem(item);
            sender.sendMessage("Gave " + amount + " [" + material + "] to " + player.getName());
            return true;
        }
    }

    private final class ConsoleSender implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean isPermissionSet(String permission) {
            return false;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
        }

        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }
    }

    /** The ticks passed since the server started. */
    public int getCurrentTick() {
        return currentTick;
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** The stand-in takes 20 players, as a vanilla server does by default. */
    public int getMaxPlayers() {
        return 20;
    }

    /** The ticks a second over the last 1, 5 and 15 minutes: the stand-in keeps up always. */
    public double[] getTPS() {
        return new double[] {20, 20, 20};
    }

    public Iterator<Recipe> recipeIterator() {
        return new ArrayList<>(recipes).iterator();
    }
}
