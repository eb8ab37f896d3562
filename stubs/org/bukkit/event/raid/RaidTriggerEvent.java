// Stand-in for the Paper API: a player with Bad Omen is about to start a raid; cancelled, none starts.
package org.bukkit.event.raid;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class RaidTriggerEvent extends Event implements Cancellable {
}
