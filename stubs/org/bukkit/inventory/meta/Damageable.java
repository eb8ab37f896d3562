// Stand-in for the Paper API: the meta of an item that wears out (a tool, a weapon, armour): the damage it has taken.
package org.bukkit.inventory.meta;

public class Damageable extends ItemMeta {
    private int damage;

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public Damageable clone() {
        return (Damageable) super.clone();
    }
}
