// Stand-in for the Paper API's org.bukkit.event.Event. Handlers are matched to the event's exact
// class, as Bukkit's per-class handler lists do.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
