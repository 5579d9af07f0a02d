/*
 * Handles the bp command for players: with no argument it opens the active backpack through
 * BackpackGuiManager, with the single argument blacklist (any case) it opens the blacklist view
 * through BlacklistGuiManager, and any other argument list prints the usage line.
 */
package org.bg52.probablybackpacks.command;

import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bg52.probablybackpacks.manager.BlacklistGuiManager;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /bp opens the active backpack; /bp blacklist opens the blacklist view.
 */
public class BackpackCommand implements CommandExecutor {

    private final BackpackGuiManager guiManager;
    private final BlacklistGuiManager blacklistGuiManager;

    public BackpackCommand(BackpackGuiManager guiManager, BlacklistGuiManager blacklistGuiManager) {
        this.guiManager = guiManager;
        this.blacklistGuiManager = blacklistGuiManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders that are not players, such as the console, only get a message; returning true in
        // every branch stops Bukkit from printing the command's registered usage text as well.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command is for players.");
            return true;
        }
        Player player = (Player) sender;
        if (args.length == 0) {
            guiManager.openActiveBackpack(player);
        } else if (args.length == 1 && args[0].equalsIgnoreCase("blacklist")) {
            blacklistGuiManager.openBlacklist(player);
        } else {
            player.sendMessage("§eUsage: /bp [blacklist]");
        }
        return true;
    }
}
