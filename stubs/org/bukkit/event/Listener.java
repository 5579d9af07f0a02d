// Stand-in for Bukkit's Listener: only called members.
package org.bukkit.event;

public interface Listener {
}
