// Stand-in for Bukkit's CommandExecutor: only called members.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
