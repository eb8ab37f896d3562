// Stand-in for the Paper API: a world's rain starts or stops; cancelled, the weather stays.
package org.bukkit.event.weather;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class WeatherChangeEvent extends Event implements Cancellable {
    private final boolean toWeatherState;

    public WeatherChangeEvent(boolean toWeatherState) {
        this.toWeatherState = toWeatherState;
    }

    /** True when rain starts. */
    public boolean toWeatherState() {
        return toWeatherState;
    }
}
