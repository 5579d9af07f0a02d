// Stand-in for Bukkit's Cancellable: only called members.
package org.bukkit.event;

/** The state lives in Event, so a cancellable event needs no field of its own. */
public interface Cancellable {
    default boolean isCancelled() { return ((Event) this).cancelled; }
    default void setCancelled(boolean cancel) { ((Event) this).cancelled = cancel; }
}
