// Stand-in for Bukkit's CommandSender: only called members.
package org.bukkit.command;

import org.bukkit.Bukkit;

/** The console is new CommandSender("CONSOLE"). */
public class CommandSender {
    private final String name;

    public CommandSender(String name) { this.name = name; }

    public String getName() { return name; }

    /** Prints "[to NAME] text" with the § colour codes stripped. */
    public void sendMessage(String message) {
        Bukkit.getServer().out.println("[to " + name + "] " + message.replaceAll("\u00A7.", ""));
    }
}
