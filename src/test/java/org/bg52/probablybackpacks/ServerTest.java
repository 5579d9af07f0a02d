package org.bg52.probablybackpacks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plug-in in the stand-in server, in a fresh folder per test, by console lines.
 */
public abstract class ServerTest {

    @TempDir
    protected Path dir;
    private StandInServer server;
    private ByteArrayOutputStream out;

    /** Starts the server, or starts it again in the same folder after a stop. */
    protected String start() {
        out = new ByteArrayOutputStream();
        server = new StandInServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.start();
        return take();
    }

    /** Runs console lines and returns what they printed. */
    protected String run(String... lines) {
        for (String line : lines) server.run(line);
        return take();
    }

    protected String stop() {
        server.stop();
        return take();
    }

    protected String restart() {
        stop();
        return start();
    }

    private String take() {
        String s = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return s;
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Writes a file into the plug-in's data folder before the start. */
    protected File dataFile(String name, String text) throws Exception {
        File f = new File(dir.toFile(), "plugins/ProbablyBackpacks/" + name);
        f.getParentFile().mkdirs();
        if (text != null) Files.writeString(f.toPath(), text);
        return f;
    }

    protected ProbablyBackpacks plugin() {
        return (ProbablyBackpacks) Bukkit.getServer().getPluginCommand("bp").getPlugin();
    }

    protected CuriosPaperAPI api() {
        return CuriosPaper.getInstance().getCuriosPaperAPI();
    }

    protected Player player(String name) {
        return Bukkit.getServer().getPlayerExact(name);
    }

    /** The stored contents of the player's active backpack. */
    protected ItemStack[] contents(String name) {
        BackpackData data = plugin().getBackpackManager().getActiveBackpack(player(name));
        return BackpackData.fromBase64(data.getItemsBase64());
    }

    /** How many of a material the player's active backpack holds. */
    protected int count(String name, String material) {
        int n = 0;
        for (ItemStack item : contents(name)) {
            if (item != null && item.getType().name().equals(material)) n += item.getAmount();
        }
        return n;
    }
}
