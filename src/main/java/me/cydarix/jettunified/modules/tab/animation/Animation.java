/*
 * Cycles through a fixed list of text frames by wall-clock time, advancing the frame lazily
 * whenever the current frame is read rather than on a timer; tick only forces that same catch-up.
 */
package me.cydarix.jettunified.modules.tab.animation;

import java.util.List;

public class Animation {

    private final String name;
    private final int interval;
    private final List<String> frames;
    private int currentIndex = 0;
    private long lastChange = 0;

    public Animation(String name, int interval, List<String> frames) {
        this.name = name;
        this.interval = Math.max(20, interval);
        // A null or empty list becomes a single empty frame, so the modulo and get below never see
        // a size of zero.
        this.frames = frames != null && !frames.isEmpty() ? List.copyOf(frames) : List.of("");
        this.lastChange = System.currentTimeMillis();
    }

    public String getName() { return name; }
    public int getInterval() { return interval; }
    public List<String> getFrames() { return frames; }

    public synchronized String getCurrentFrame() {
        long now = System.currentTimeMillis();
        if (now - lastChange >= interval) {
            long elapsed = now - lastChange;
            // With interval 100 and 250 ms elapsed, steps is 2, the index moves two frames
            // (wrapping by frame count) and lastChange advances 200, keeping the leftover 50 ms
            // for the next call.
            int steps = (int) (elapsed / interval);
            currentIndex = (currentIndex + steps) % frames.size();
            lastChange += steps * interval;
        }
        return frames.get(currentIndex);
    }

    public synchronized void tick() {
        getCurrentFrame();
    }
}
