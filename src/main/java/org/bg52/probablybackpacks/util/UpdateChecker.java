package org.bg52.probablybackpacks.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.bg52.probablybackpacks.ProbablyBackpacks;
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
        String url = plugin.getConfig().getString("probablybackpacks-addon.updates.url", "");
        if (url == null || url.isEmpty()) {
            plugin.getLogger().info("No update URL set, update check skipped.");
            return;
        }
        String current = plugin.getDescription().getVersion();
        // Off the main thread, so a slow answer never holds up the server.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                String latest;
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                    latest = in.readLine();
                }
                if (latest == null || latest.isBlank()) throw new IOException("empty answer");
                latest = latest.trim();
                if (isNewer(latest, current)) {
                    plugin.getLogger().info("A new version " + latest + " is available (you run " + current + ").");
                } else {
                    plugin.getLogger().info("ProbablyBackpacks is up to date (" + current + ").");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Update check failed: " + e);
            }
        });
    }

    /** Compares numeric segments, non-digits stripped; a missing segment counts as 0. */
    private static boolean isNewer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = segment(a, i);
            int y = segment(b, i);
            if (x != y) return x > y;
        }
        return false;
    }

    private static int segment(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("[^0-9]", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
