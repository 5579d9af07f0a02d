// Stand-in for Bukkit's Event: only called members.
package org.bukkit.event;

public class Event {
    /** Read and written only through Cancellable. */
    boolean cancelled;
}
