// Stand-in for Bukkit's Server: only called members.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.*;
import java.util.logging.*;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Holds the stand-in server's state; a concrete class here, not Bukkit's interface. */
public class Server {
    /** Stand-in hook: where log lines, player messages and sounds are printed. */
    public PrintStream out = System.out;
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Logger logger = logger("");
    private final File folder;

    /** Stand-in hook: the server folder, which holds a folder per world. */
    public Server(File folder) {
        this.folder = folder;
        createWorld(new WorldCreator("world"));
    }

    /** Stand-in hook: a player comes online, at 0,64,0 of the world "world". */
    public void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
        player.teleport(new Location(getWorld("world"), 0, 64, 0));
    }

    /** Stand-in hook: a player goes offline. */
    public void removePlayer(Player player) {
        players.remove(player.getUniqueId());
        player.remove();
    }

    public Player getPlayer(UUID id) { return players.get(id); }

    public Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public World createWorld(WorldCreator creator) {
        return worlds.computeIfAbsent(creator.name(), n -> new World(n, creator.generator(), new File(folder, n)));
    }

    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    public Logger getLogger() { return logger; }

    /** Stand-in hook: what the plug-in loader does for a command in plugin.yml. */
    public PluginCommand registerCommand(String name, Plugin owner) {
        PluginCommand command = new PluginCommand(owner);
        commands.put(name.toLowerCase(Locale.ROOT), command);
        return command;
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs "label args..." through the command's executor; false for an unknown command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        return command != null && command.getExecutor() != null
                && command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Stand-in hook: a logger printing prefix + message (with the level when not INFO) to out. */
    public Logger logger(String prefix) {
        return new Logger(null, null) {
            @Override
            public void log(LogRecord r) {
                out.println(prefix + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
            }
        };
    }
}
