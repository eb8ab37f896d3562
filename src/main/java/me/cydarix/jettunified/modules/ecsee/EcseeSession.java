/*
 * Holds one viewer's /ecsee state: the viewer, the target and its name, whether the target is
 * online, and the GUI inventory, which onTargetJoin swaps when the target reconnects. The
 * processing-click flag lets the sync task skip a session while a click is handled. The mutable
 * fields are volatile, so a write on one thread is visible to reads on another.
 */
package me.cydarix.jettunified.modules.ecsee;

import java.util.UUID;

import org.bukkit.inventory.Inventory;

public class EcseeSession {

    private final UUID viewerUuid;
    private final UUID targetUuid;
    private final String targetName;
    private volatile boolean online;
    private volatile Inventory gui;
    private volatile boolean processingClick;

    public EcseeSession(UUID viewerUuid, UUID targetUuid, String targetName,
                         boolean online, Inventory gui) {
        this.viewerUuid = viewerUuid;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.online = online;
        this.gui = gui;
    }

    public UUID getViewerUuid() {
        return viewerUuid;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getTargetName() {
        return targetName;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public Inventory getGui() {
        return gui;
    }

    public void setGui(Inventory gui) {
        this.gui = gui;
    }

    public boolean isProcessingClick() {
        return processingClick;
    }

    public void setProcessingClick(boolean processingClick) {
        this.processingClick = processingClick;
    }
}
