// Stand-in for the Paper server's console: loads plugin.yml's main class as a server would and reads typed lines.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import me.lucko.luckperms.LuckPermsPlugin;
import net.milkbowl.vault.Vault;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Unlike CraftBukkit's own Main, which parses command-line options and starts a networked server,
 * this one starts the plugins in the same process and reads console lines from whatever reader it
 * is given, printing to the streams passed in.
 */
public final class Main {
    private static final String HELP = String.join(System.lineSeparator(),
            "join <player> [address]  a player logs in (from 127.0.0.N when no address is given) and joins",
            "quit <player>            a player leaves",
            "op <player>              makes a player an operator",
            "perm <player> <node>     grants a player a permission",
            "/<command> [args]        the console runs a command",
            "as <player> /<command>   a player runs a command",
            "as <player> <text>       a player chats",
            "click <player> <slot> [left|right|shift|shift-right]   a player clicks a raw slot of the open",
            "                         inventory (or of their own screen when nothing is open)",
            "close <player>           a player closes the open inventory",
            "move <player> <x> <y> <z> [world]  a player walks there",
            "use <player> <x> <y> <z> a player right-clicks the block there (a chest opens)",
            "break <player> <x> <y> <z>  a player breaks the block there",
            "place <player> <x> <y> <z>  a player puts the block in hand there",
            "attack <player> <target> a player hits another",
            "consume <player>         a player eats or drinks the item in hand (hotbar slot 0)",
            "drop <player>            a player tosses the item in hand to the ground",
            "pickup <player>          a player picks up the items lying within 2 blocks",
            "show <player>            a player's world (time, weather, rules), position, game mode and state, the",
            "                         entities within 8 blocks, inventory, ender chest and cursor",
            "tick [n]                 n ticks pass (1 when left out)",
            "stop                     stops the server (so does the end of input)");

    private Main() {
    }

    /** Usage: Main [server folder]; plugin data goes to &lt;server folder&gt;/plugins (default: run). */
    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        run(in, System.out, System.err, new File(args.length > 0 ? args[0] : "run"));
    }

    public static void run(BufferedReader in, PrintStream out, PrintStream log, File serverFolder)
            throws IOException, ReflectiveOperationException {
        Server server = start(out, log, serverFolder);
        out.println("Done. Type help for what this console reads.");
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            handle(server, line.trim());
        }
        stop(server);
    }

    /** Starts a server with Vault's and LuckPerms' stand-ins and the plugin that plugin.yml names, all loaded and enabled. */
    public static Server start(PrintStream out, PrintStream log, File serverFolder)
            throws IOException, ReflectiveOperationException {
        Server server = new Server(out, log, serverFolder);
        File pluginsFolder = new File(serverFolder, "plugins");
        PluginManager pluginManager = server.getPluginManager();
        JavaPlugin vault = pluginManager.loadPlugin(Map.of("name", "Vault", "main", Vault.class.getName()), pluginsFolder);
        JavaPlugin luckPerms = pluginManager.loadPlugin(Map.of("name", "LuckPerms", "main", LuckPermsPlugin.class.getName()),
                pluginsFolder);
        JavaPlugin plugin = pluginManager.loadPlugin(readPluginYml(), pluginsFolder);
        // Plugins are enabled here in this fixed order: Vault, then LuckPerms, then the plugin. A
        // Paper server instead orders them by the depend, softdepend and loadbefore entries of
        // each plugin.yml.
        pluginManager.enablePlugin(vault);
        pluginManager.enablePlugin(luckPerms);
        pluginManager.enablePlugin(plugin);
        return server;
    }

    /** Disables the plugins as a server stop does. */
    public static void stop(Server server) {
        server.getPluginManager().disablePlugins();
        server.savePlayers();
    }

    private static Map<String, Object> readPluginYml() throws IOException {
        // plugin.yml comes from the class path here, not from a jar in the plugins folder as a
        // real server reads it, and it is the only plugin loaded besides Vault and LuckPerms.
        try (InputStream stream = Main.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (stream == null) {
                throw new IOException("plugin.yml is not on the class path");
            }
            return new Yaml().load(stream);
        }
    }

    /** Carries out one typed line; then each online player's client shows their scoreboard as it now is. */
    public static void handle(Server server, String line) {
        carryOut(server, line);
        server.getOnlinePlayers().forEach(player -> ((CraftPlayer) player).showScoreboard());
    }

    private static void carryOut(Server server, String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.split(" +", 3);
        switch (words[0]) {
            case "join" -> {
                if (words.length < 2) {
                    server.print(HELP);
                    return;
                }
                InetAddress address = words.length > 2 ? Server.ipv4(words[2]) : null;
                if (words.length > 2 && address == null) {
                    server.print("join takes an IPv4 address such as 127.0.0.2");
                    return;
                }
                server.join(words[1], address);
            }
            case "tick" -> {
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < ticks; i++) {
                    server.tick();
                }
            }
            case "quit", "op", "perm", "as", "click", "close", "show", "move", "use", "break", "place", "attack",
                    "consume", "drop", "pickup" -> {
                Player player = words.length > 1 ? server.getPlayer(words[1]) : null;
                if (player == null) {
                    server.print("No player online named " + (words.length > 1 ? words[1] : "(none)"));
                    return;
                }
                playerLine(server, (CraftPlayer) player, words);
            }
            default -> server.print(HELP);
        }
    }

    private static void show(Server server, String name, Inventory inventory) {
        server.print("  " + name + ":");
        server.printItems("    ", inventory);
    }

    private static void playerLine(Server server, CraftPlayer player, String[] words) {
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "quit" -> {
                server.quit(player);
            }
            case "op" -> player.setOp(true);
            case "close" -> player.closeInventory();
            case "consume" -> server.consume(player);
            case "drop" -> server.dropHeld(player);
            case "pickup" -> server.pickUp(player);
            case "use", "break", "place" -> {
                if (!rest.matches("-?\\d+ -?\\d+ -?\\d+")) {
                    server.print(words[0] + " needs the block's x y z");
                    return;
                }
                String[] at = rest.split(" ");
                Block block = player.getWorld().getBlockAt(Integer.parseInt(at[0]), Integer.parseInt(at[1]),
                        Integer.parseInt(at[2]));
                switch (words[0]) {
                    case "use" -> server.useBlock(player, block);
                    case "break" -> server.breakBlock(player, block);
                    default -> server.placeBlock(player, block);
                }
            }
            case "move" -> {
                String[] to = rest.split(" +");
                World world = to.length > 3 ? server.getWorld(to[3]) : player.getWorld();
                if (to.length < 3 || world == null || !String.join(" ", to[0], to[1], to[2]).matches("[-.\\d]+ [-.\\d]+ [-.\\d]+")) {
                    server.print("move needs x y z and, if given, a world: world or world_nether");
                    return;
                }
                player.move(new Location(world, Double.parseDouble(to[0]), Double.parseDouble(to[1]),
                        Double.parseDouble(to[2])));
            }
            case "attack" -> {
                Player target = server.getPlayer(rest);
                if (target == null) {
                    server.print("No player online named " + rest);
                    return;
                }
                server.attack(player, target);
            }
            case "show" -> {
                server.print("  " + player.getLocation() + ", " + player.getGameMode() + player.state());
                server.print("  " + player.getWorld().getName() + ": " + player.getWorld().state());
                player.getWorld().getNearbyEntities(player.getLocation(), 8, 8, 8, entity -> !(entity instanceof Player))
                        .forEach(entity -> server.print("  near: " + entity));
                show(server, "inventory", player.getInventory());
                show(server, "ender chest", player.getEnderChest());
                server.print("  cursor: " + player.getItemOnCursor());
            }
            case "click" -> {
                String[] click = rest.split(" +");
                if (!click[0].matches("\\d+")) {
                    server.print("click needs a slot number");
                    return;
                }
                String how = click.length > 1 ? click[1] : "left";
                player.click(Integer.parseInt(click[0]), how.equals("shift") ? ClickType.SHIFT_LEFT
                        : how.equals("shift-right") ? ClickType.SHIFT_RIGHT
                        : how.equals("right") ? ClickType.RIGHT : ClickType.LEFT);
            }
            case "perm" -> player.addPermission(rest);
            default -> {
                if (rest.startsWith("/")) {
                    server.playerCommand(player, rest);
                } else {
                    server.chat(player, rest);
                }
            }
        }
    }
}
