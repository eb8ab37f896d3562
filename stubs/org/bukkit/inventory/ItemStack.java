// Stand-in for the Paper API: a stack of one material, with its meta and the damage taken; saved in YAML as a map.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionType;

public class ItemStack implements Cloneable {
    private static final Set<String> POTIONS = Set.of("POTION", "SPLASH_POTION", "LINGERING_POTION", "TIPPED_ARROW");
    /** The items that wear out: tools, weapons and armour by their name's end, and these. */
    private static final String WEARING = ".*_(PICKAXE|AXE|SHOVEL|HOE|SWORD|HELMET|CHESTPLATE|LEGGINGS|BOOTS)"
            + "|BOW|CROSSBOW|TRIDENT|SHIELD|ELYTRA|FISHING_ROD|FLINT_AND_STEEL";

    private Material type;
    private int amount;
    private ItemMeta meta;
    private int damage;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return 64;
    }

    /** A copy of the meta; a new item's is blank, of the kind its material takes; a Damageable one tells the damage taken. */
    public ItemMeta getItemMeta() {
        ItemMeta copy = meta == null ? blankMeta() : meta.clone();
        if (copy instanceof Damageable damageable) {
            damageable.setDamage(damage);
        }
        return copy;
    }

    /** The meta a new item of this material has: an enchanted book's stores enchantments, a potion's holds a potion... */
    private ItemMeta blankMeta() {
        String name = type.name();
        if (name.equals("ENCHANTED_BOOK")) {
            return new EnchantmentStorageMeta();
        }
        if (POTIONS.contains(name)) {
            return new PotionMeta();
        }
        if (name.equals("PLAYER_HEAD")) {
            return new SkullMeta();
        }
        if (name.equals("SPAWNER")) {
            return new BlockStateMeta(new CreatureSpawner(null));
        }
        if (name.matches(WEARING)) {
            return new Damageable();
        }
        return new ItemMeta();
    }

    /** Whether the meta differs from a new item's. */
    public boolean hasItemMeta() {
        return meta != null && !meta.equals(blankMeta());
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return getItemMeta().getEnchants();
    }

    /** The enchantment's level, 0 without it. */
    public int getEnchantmentLevel(Enchantment enchantment) {
        return getEnchantments().getOrDefault(enchantment, 0);
    }

    /** The item takes damage as used by the player; the stand-in knows no durability, so it never breaks. */
    public ItemStack damage(int amount, Player player) {
        damage += amount;
        return this;
    }

    /** Keeps a copy of the meta; a Damageable one sets the damage taken. */
    public void setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        if (meta instanceof Damageable damageable) {
            damage = damageable.getDamage();
        }
    }

    /** The same item apart from the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && other.damage == damage && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && stack.amount == amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount);
    }

    @Override
    public String toString() {
        String name = meta == null || meta.displayName() == null ? ""
                : " \"" + Server.plain(meta.displayName()) + "\"";
        return type + " x" + amount + name + (damage > 0 ? " (damage " + damage + ")" : "");
    }

    /** Type, amount, damage and meta: display name, lore, enchantments, persistent data, potion type, skull owner. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (damage > 0) {
            map.put("damage", damage);
        }
        if (meta == null) {
            return map;
        }
        if (meta.displayName() != null) {
            map.put("name", MiniMessage.miniMessage().serialize(meta.displayName()));
        }
        if (meta.hasLore()) {
            map.put("lore", meta.lore().stream().map(MiniMessage.miniMessage()::serialize).toList());
        }
        if (meta.hasEnchants()) {
            Map<String, Object> enchants = new LinkedHashMap<>();
            meta.getEnchants().forEach((enchantment, level) -> enchants.put(enchantment.getKey().toString(), level));
            map.put("enchants", enchants);
        }
        if (!meta.getPersistentDataContainer().isEmpty()) {
            map.put("data", meta.getPersistentDataContainer().toMap());
        }
        if (meta instanceof PotionMeta potion && potion.getBasePotionType() != null) {
            map.put("potion", potion.getBasePotionType().name());
        }
        if (meta instanceof SkullMeta skull && skull.getOwningPlayer() != null) {
            map.put("skull-owner", skull.getOwningPlayer().getName());
        }
        return map;
    }

    /** The item serialize() kept; the skull's owner is found by name on the running server. */
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack stack = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                map.get("amount") instanceof Number number ? number.intValue() : 1);
        stack.damage = map.get("damage") instanceof Number damage ? damage.intValue() : 0;
        ItemMeta meta = stack.getItemMeta();
        if (map.get("name") instanceof String name) {
            meta.displayName(MiniMessage.miniMessage().deserialize(name));
        }
        if (map.get("lore") instanceof List<?> lore) {
            meta.lore(lore.stream().map(line -> MiniMessage.miniMessage().deserialize(String.valueOf(line))).toList());
        }
        if (map.get("enchants") instanceof Map<?, ?> enchants) {
            enchants.forEach((key, level) -> meta.addEnchant(
                    Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(key))), ((Number) level).intValue(), true));
        }
        if (map.get("data") instanceof Map<?, ?> data) {
            meta.getPersistentDataContainer().putAll(data);
        }
        if (meta instanceof PotionMeta potion && map.get("potion") instanceof String potionType) {
            potion.setBasePotionType(PotionType.valueOf(potionType));
        }
        if (meta instanceof SkullMeta skull && map.get("skull-owner") instanceof String owner) {
            skull.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
        }
        stack.setItemMeta(meta);
        return stack;
    }
}
