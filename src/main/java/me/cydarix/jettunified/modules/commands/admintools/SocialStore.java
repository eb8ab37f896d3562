/*
 * Keeps per-player social data in one YAML file, keyed by UUID string: nicknames under "nicks",
 * ignore lists under "ignores", mail under "mail", and power-tool bindings and opt-outs under
 * "powertools". Each change writes the whole file straight away. load replaces the in-memory
 * configuration with the file's contents, so reads reflect stored data only after it runs.
 * Power-tool items carry only an id in their persistent data container, and the binding text is
 * looked up here by that id.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Nicknames, ignore lists, mail and power-tool bindings of the admin tools, kept in modules/commands/social.yml.
 */
public class SocialStore {
    private final JettUnified plugin;
    private final File file;
    private final NamespacedKey powerToolKey;
    /**
     * Starts empty, so every read before load sees no data.
     */
    private YamlConfiguration data = new YamlConfiguration();

    public SocialStore(JettUnified plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "modules/commands/social.yml");
        this.powerToolKey = new NamespacedKey(plugin, "powertool");
    }

    public void load() {
        // loadConfiguration yields an empty configuration when the file does not exist yet.
        data = YamlConfiguration.loadConfiguration(file);
    }

    private void save() {
        try {
            // A failed write is only logged. The in-memory data keeps the change, and the caller
            // is not told.
            data.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save " + file.getName() + ": " + exception.getMessage());
        }
    }

    // ── Nicknames ──

    public String getNick(UUID player) {
        // The key is "nicks.<uuid>"; the result is null when no nickname is set.
        return data.getString("nicks." + player);
    }

    /** Sets the nickname; null removes it. */
    public void setNick(UUID player, String nick) {
        data.set("nicks." + player, nick);
        save();
    }

    // ── Ignores ──

    public boolean isIgnoring(UUID player, UUID other) {
        // getStringList gives an empty list for a player with no entry, so a missing key means the
        // player ignores nobody.
        return data.getStringList("ignores." + player).contains(other.toString());
    }

    /** Ignores the other player, or stops ignoring them; true when now ignoring. */
    public boolean toggleIgnore(UUID player, UUID other) {
        List<String> ignored = data.getStringList("ignores." + player);
        // remove returns true when the UUID was listed, so a listed entry is dropped and ignoring
        // becomes false, while an unlisted one is added. Toggling the same pair twice returns
        // true, then false.
        boolean ignoring = !ignored.remove(other.toString());
        if (ignoring) {
            ignored.add(other.toString());
        }
        // An emptied list is set to null, so the player's key disappears from the file instead of
        // staying as an empty list.
        data.set("ignores." + player, ignored.isEmpty() ? null : ignored);
        save();
        return ignoring;
    }

    // ── Mail ──

    public void addMail(UUID recipient, String from, String text) {
        // The list is copied into a new ArrayList before the entry is appended, so mail keeps its
        // arrival order.
        List<Map<?, ?>> mail = new ArrayList<>(data.getMapList("mail." + recipient));
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("from", from);
        entry.put("text", text);
        entry.put("read", false);
        mail.add(entry);
        data.set("mail." + recipient, mail);
        save();
    }

    public int countUnread(UUID player) {
        int unread = 0;
        for (Map<?, ?> entry : data.getMapList("mail." + player)) {
            // Only an explicit true counts as read; an entry with no "read" key, or with any other
            // value, counts as unread.
            if (!Boolean.TRUE.equals(entry.get("read"))) {
                unread++;
            }
        }
        return unread;
    }

    /** The player's mail, each as "from: text", all marked read. */
    public List<String> readMail(UUID player) {
        List<String> lines = new ArrayList<>();
        List<Map<?, ?>> mail = data.getMapList("mail." + player);
        List<Map<String, Object>> marked = new ArrayList<>();
        for (Map<?, ?> entry : mail) {
            lines.add(entry.get("from") + ": " + entry.get("text"));
            Map<String, Object> copy = new LinkedHashMap<>();
            // Keys are converted to strings because getMapList yields maps with wildcard types.
            // Each entry is copied with read set to true, and the copies are written back as a new
            // list.
            entry.forEach((key, value) -> copy.put(String.valueOf(key), value));
            copy.put("read", true);
            marked.add(copy);
        }
        // An empty mailbox writes nothing, so reading it never touches the file.
        if (!marked.isEmpty()) {
            data.set("mail." + player, marked);
            save();
        }
        return lines;
    }

    public void clearMail(UUID player) {
        data.set("mail." + player, null);
        save();
    }

    // ── Power tools: the binding's id is kept on the item, its commands here ──

    public String readPowerToolId(ItemStack item) {
        // A null item, or one without meta such as air, gives null, which the listener treats as
        // an item without a power tool.
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(powerToolKey, PersistentDataType.STRING);
    }

    public boolean writePowerToolId(ItemStack item, String id) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            // False when the item has no meta, for example air, so the caller can report that it
            // cannot be bound.
            return false;
        }
        meta.getPersistentDataContainer().set(powerToolKey, PersistentDataType.STRING, id);
        // getItemMeta hands back a copy, so the id reaches the item only once setItemMeta stores
        // the changed meta.
        item.setItemMeta(meta);
        return true;
    }

    public void clearPowerToolId(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().remove(powerToolKey);
            item.setItemMeta(meta);
        }
    }

    public String getPowerToolBinding(String id) {
        // Bindings are keyed by id, not by player, so any item carrying the same id runs the same
        // commands.
        return data.getString("powertools.bindings." + id);
    }

    /** Binds the commands (";" between them) to the id; null removes the binding. */
    public void setPowerToolBinding(String id, String commands) {
        data.set("powertools.bindings." + id, commands);
        save();
    }

    /** Whether the player's power tools run; they do until the player turns them off. */
    public boolean isPowerToolEnabled(UUID player) {
        // Stored as an opt-out list, so a player missing from the file counts as enabled.
        return !data.getStringList("powertools.disabled").contains(player.toString());
    }

    public void setPowerToolEnabled(UUID player, boolean enabled) {
        List<String> disabled = data.getStringList("powertools.disabled");
        // Removing first keeps the UUID listed at most once; disabling twice still leaves a single
        // entry.
        disabled.remove(player.toString());
        if (!enabled) {
            disabled.add(player.toString());
        }
        data.set("powertools.disabled", disabled.isEmpty() ? null : disabled);
        save();
    }
}
