/*
 * Fetches one line of text from the configured URL in an async task. It logs whether
 * ConfigManager.isOlder ranks the running version below that line. Every failure ends in a single
 * warning, whether from a bad URL, a timeout or an empty reply. Nothing is returned or stored.
 */
package org.bg52.probablybackpacks.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.config.ConfigManager;
import org.bukkit.Bukkit;

/**
 * Reads the newest version as plain text from updates.url and logs whether it is newer than
 * the running one.
 */
public class UpdateChecker {

    private final ProbablyBackpacks plugin;

    public UpdateChecker(ProbablyBackpacks plugin) {
        this.plugin = plugin;
    }

    public void check() {
        // The key defaults to empty, which skips the check.
        String url = plugin.getConfig().getString("probablybackpacks-addon.updates.url", "");
        if (url == null || url.isEmpty()) {
            plugin.getLogger().info("No update URL set, update check skipped.");
            return;
        }
        // Read here, on the calling thread, and captured by the task.
        String current = plugin.getDescription().getVersion();
        // Off the main thread, so a slow answer never holds up the server.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection();
                // Five seconds to connect and five to read, so a dead host cannot keep the task
                // waiting.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                String latest;
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                    // Only the first line of the reply is used; anything after it is ignored.
                    latest = in.readLine();
                }
                // Thrown so that a blank reply takes the same warning path as a network error.
                if (latest == null || latest.isBlank()) throw new IOException("empty answer");
                latest = latest.trim();
                if (ConfigManager.isOlder(current, latest)) {
                    plugin.getLogger().info("A new version " + latest + " is available (you run " + current + ").");
                } else {
                    plugin.getLogger().info("ProbablyBackpacks is up to date (" + current + ").");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Update check failed: " + e);
            }
        });
    }
}
