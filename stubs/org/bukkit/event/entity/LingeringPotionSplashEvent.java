// Stand-in for the Paper API: a thrown lingering potion breaks; cancelled, it leaves no cloud.
package org.bukkit.event.entity;

import org.bukkit.entity.ThrowableProjectile;
import org.bukkit.event.Cancellable;

public class LingeringPotionSplashEvent extends EntityEvent implements Cancellable {

    public LingeringPotionSplashEvent(ThrowableProjectile potion) {
        super(potion);
    }

    @Override
    public ThrowableProjectile getEntity() {
        return (ThrowableProjectile) super.getEntity();
    }
}
