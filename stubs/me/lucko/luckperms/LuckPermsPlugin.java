// Stand-in for the LuckPerms plugin: loaded as "LuckPerms", it registers an implementation of LuckPerms' real API
// (net.luckperms.api, from the pom) with LuckPermsProvider, answering only the calls JettUnified makes by reflection
// (a user's primary group, and the prefix and suffix of that group), and reads `/lp user <player> parent set <group>`
// and `/lp group <group> meta setprefix|setsuffix <priority> <text>` (text in "..." keeps its spaces). Everyone starts
// in "default". Its data stays in plugins/LuckPerms/data.yml.
package me.lucko.luckperms;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsPlugin extends JavaPlugin {
    private static final String USAGE = "[LP] Usage: /lp user <player> parent set <group>"
            + " | /lp group <group> meta setprefix|setsuffix <priority> <text>";
    private File dataFile;
    private YamlConfiguration data;

    @Override
    public void onEnable() {
        dataFile = new File(getDataFolder(), "data.yml");
        data = YamlConfiguration.loadConfiguration(dataFile);
        getServer().getCommandMap().getKnownCommands().put("lp", new Command("lp") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                sender.sendMessage(lp(args));
                return true;
            }
        });
        UserManager users = answering(UserManager.class, Map.of("getUser", args -> user((UUID) args[0])));
        provider("register", answering(LuckPerms.class, Map.of("getUserManager", args -> users)));
    }

    @Override
    public void onDisable() {
        provider("unregister", null);
    }

    /** LuckPermsProvider's register(api) and unregister() are package-private: the plugin reaches them by reflection. */
    private static void provider(String action, LuckPerms api) {
        try {
            Method method = api == null ? LuckPermsProvider.class.getDeclaredMethod(action)
                    : LuckPermsProvider.class.getDeclaredMethod(action, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, api == null ? new Object[0] : new Object[] {api});
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private String lp(String[] args) {
        if (args.length == 5 && args[0].equals("user") && args[2].equals("parent") && args[3].equals("set")) {
            String group = args[4].toLowerCase();
            data.set("users." + getServer().getOfflinePlayer(args[1]).getUniqueId(), group);
            save();
            return "[LP] " + args[1] + " is now in group " + group + ".";
        }
        if (args.length > 5 && args[0].equals("group") && args[2].equals("meta")
                && args[3].matches("set(prefix|suffix)") && args[4].matches("\\d+")) {
            String group = args[1].toLowerCase();
            String kind = args[3].substring(3);
            String text = String.join(" ", Arrays.copyOfRange(args, 5, args.length)).replaceAll("^\"(.*)\"$", "$1");
            data.set("groups." + group + "." + kind + "." + args[4], text);
            save();
            return "[LP] Set " + kind + " \"" + text + "\" at priority " + args[4] + " for group " + group + ".";
        }
        return USAGE;
    }

    private void save() {
        try {
            data.save(dataFile);
        } catch (IOException exception) {
            getLogger().severe("Could not save " + dataFile + ": " + exception.getMessage());
        }
    }

    private User user(UUID id) {
        String group = data.getString("users." + id, "default");
        CachedMetaData meta = answering(CachedMetaData.class, Map.of(
                "getPrefix", args -> groupMeta(group, "prefix"), "getSuffix", args -> groupMeta(group, "suffix")));
        CachedDataManager cached = answering(CachedDataManager.class, Map.of("getMetaData", args -> meta));
        return answering(User.class, Map.of("getPrimaryGroup", args -> group, "getCachedData", args -> cached));
    }

    /** The group's prefix or suffix of the highest priority, null when it has none. */
    private String groupMeta(String group, String kind) {
        ConfigurationSection byPriority = data.getConfigurationSection("groups." + group + "." + kind);
        return byPriority == null ? null : byPriority.getKeys(false).stream()
                .max(Comparator.comparingInt(Integer::parseInt)).map(byPriority::getString).orElse(null);
    }

    /** An implementation of the API interface that answers the named methods only. */
    private static <T> T answering(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer == null) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName()
                        + " is not in the LuckPerms stand-in");
            }
            return answer.apply(args);
        }));
    }
}
