// Stand-in for the Paper API: a thrown splash potion breaks; cancelled, it applies no effect.
package org.bukkit.event.entity;

import org.bukkit.entity.ThrowableProjectile;
import org.bukkit.event.Cancellable;

public class PotionSplashEvent extends EntityEvent implements Cancellable {

    public PotionSplashEvent(ThrowableProjectile potion) {
        super(potion);
    }

    @Override
    public ThrowableProjectile getEntity() {
        return (ThrowableProjectile) super.getEntity();
    }
}
