// Stand-in for the Paper API: a section of a YAML file, its keys in order, paths split at dots;
// an ItemStack is kept as a map marked "==: ItemStack".
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    private static final String ITEM_MARK = "ItemStack";

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        int dot = path.indexOf('.');
        // An empty path gives null here, whereas Bukkit's get gives the section itself.
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1)) : null;
    }

    /** Sets a value; null removes the key, a Map becomes a section or, marked so, an ItemStack (unmarked in a list, stays a map). */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            if (!(values.get(key) instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                values.put(key, new ConfigurationSection());
            }
            ((ConfigurationSection) values.get(key)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            // Bukkit's set stores a Map as given, and turns maps into sections or ItemStacks only
            // when YAML is loaded; this stub converts on every set.
            values.put(path, fromYaml(value));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map && ITEM_MARK.equals(map.get("=="))) {
            return ItemStack.deserialize((Map<String, Object>) map);
        }
        if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection();
            map.forEach((key, inner) -> section.set(String.valueOf(key), inner));
            return section;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(element -> copy.add(element instanceof Map<?, ?> map && !ITEM_MARK.equals(map.get("=="))
                    ? map : fromYaml(element)));
            return copy;
        }
        return value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            return section.toMap();
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("==", ITEM_MARK);
            map.putAll(item.serialize());
            return map;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(element -> copy.add(toYaml(element)));
            return copy;
        }
        return value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(inner -> keys.add(key + "." + inner));
            }
        });
        return keys;
    }

    /** Every key and its value; deep, the keys of inner sections too, as paths. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> map = new LinkedHashMap<>();
        getKeys(deep).forEach(key -> map.put(key, get(key)));
        return map;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    /** The list's elements as strings; empty when there is no list. */
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (getList(path) != null) {
            // Every element becomes its String.valueOf text here, maps included, whereas Bukkit's
            // getStringList keeps only strings and primitive wrappers (numbers, booleans,
            // characters).
            getList(path).forEach(element -> strings.add(String.valueOf(element)));
        }
        return strings;
    }

    /** The list's maps (and sections, as maps); empty when there is no list. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> maps = new ArrayList<>();
        if (getList(path) != null) {
            for (Object element : getList(path)) {
                // Bukkit's getMapList skips elements that are not maps; this stub turns sections
                // into maps.
                if (element instanceof ConfigurationSection section) {
                    maps.add(section.toMap());
                } else if (element instanceof Map<?, ?> map) {
                    maps.add(map);
                }
            }
        }
        return maps;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** The value as a string, or null. */
    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /** The number, or 0. */
    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    /** The section as plain maps and values, as YAML writes it. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, toYaml(value)));
        return map;
    }
}
