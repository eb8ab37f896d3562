// Stand-in for the Paper API: a potion's (or tipped arrow's) meta: the potion it holds.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionType basePotionType;

    /** The potion, or null. */
    public PotionType getBasePotionType() {
        return basePotionType;
    }

    public void setBasePotionType(PotionType basePotionType) {
        this.basePotionType = basePotionType;
    }

    @Override
    public PotionMeta clone() {
        return (PotionMeta) super.clone();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && ((PotionMeta) other).basePotionType == basePotionType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), basePotionType);
    }
}
