// Stand-in for the Paper API: services (such as Vault's Economy) that plugins provide to each other.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    /**
     * No ServiceRegisterEvent is fired here, unlike Bukkit, which fires one for each registration.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, key -> new ArrayList<>());
        list.add(new RegisteredServiceProvider<>(provider, plugin, priority));
        list.sort(Comparator.comparing((RegisteredServiceProvider<?> entry) -> entry.getPriority()).reversed());
    }

    /** The provider of the highest priority, or null. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    /** Removes the service's registrations of this very provider. */
    public void unregister(Class<?> service, Object provider) {
        providers.getOrDefault(service, new ArrayList<>()).removeIf(entry -> entry.getProvider() == provider);
    }

    public void unregisterAll(Plugin plugin) {
        providers.values().forEach(list -> list.removeIf(entry -> entry.getPlugin() == plugin));
    }
}
