// Stand-in for the Paper API: loads and enables plugins, and hands events to their @EventHandler methods.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps loaded plugins by name and annotated handlers sorted by priority; loading, enabling and
 * disabling drive each plugin's lifecycle, and disabling drops its tasks, services and handlers.
 */
public class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Loads a plugin from its plugin.yml as the server does: main class, data folder, permission defaults, onLoad. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(Map<String, Object> description, File pluginsFolder) throws ReflectiveOperationException {
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(pluginsFolder, name));
        Object permissions = description.get("permissions");
        if (permissions instanceof Map<?, ?> map) {
            map.forEach((node, settings) -> permissionDefaults.put(String.valueOf(node),
                    String.valueOf(((Map<String, Object>) settings).getOrDefault("default", "op"))));
        }
        plugins.put(name, plugin);
        plugin.onLoad();
        return plugin;
    }

    public String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    /**
     * No PluginEnableEvent is called after onEnable in this stub, unlike Bukkit, which calls one
     * once the plugin is enabled.
     */
    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            exception.printStackTrace(server.getLog());
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        // The PluginDisableEvent comes last here, after the plugin's handlers are removed, and an
        // exception from onDisable propagates after this cleanup; Bukkit calls the event before
        // onDisable and logs such an exception instead.
        try {
            plugin.onDisable();
        } finally {
            plugin.setEnabled(false);
            server.getScheduler().cancelTasks(plugin);
            server.getServicesManager().unregisterAll(plugin);
            handlers.removeIf(handler -> handler.plugin == plugin);
            callEvent(new PluginDisableEvent(plugin));
        }
    }

    /** Disables every plugin, the last loaded first, as a server stop does. */
    public void disablePlugins() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            disablePlugin(loaded.get(i));
        }
    }

    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                handlers.add(new Handler(listener, plugin, method, annotation,
                        (Class<? extends Event>) method.getParameterTypes()[0]));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation.priority()));
    }

    public void unregisterEvents(Listener listener) {
        handlers.removeIf(handler -> handler.listener == listener);
    }

    /** Hands the event to each handler of its type, by priority; ignoreCancelled handlers skip a cancelled event. */
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.eventType.isInstance(event)) {
                continue;
            }
            if (handler.annotation.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                exception.printStackTrace(server.getLog());
            }
        }
    }

    private record Handler(Listener listener, Plugin plugin, Method method, EventHandler annotation,
                           Class<? extends Event> eventType) {
    }
}
