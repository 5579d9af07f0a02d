// Stand-in for Bukkit's Command: only called members.
package org.bukkit.command;

public class Command {
}
