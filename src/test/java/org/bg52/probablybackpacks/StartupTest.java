/*
 * Tests what the plug-in does when it starts in a fresh data folder: the files it writes out, the
 * items and recipes it registers through the CuriosPaper API, migration of older configs and
 * legacy backpack data, copying Geyser files, and the update check against a local HTTP server.
 * Each test prepares files through dataFile or the folders, starts the server, and checks the log
 * or the YAML files read back through yml.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The start: extracted files, registrations, config migration, legacy data, Geyser copy, update check. */
class StartupTest extends ServerTest {

    private YamlConfiguration yml(String name) {
        return YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/ProbablyBackpacks/" + name));
    }

    @Test
    void enableExtractsFilesAndRegistersEveryItem() {
        String log = start();
        assertTrue(log.contains("ProbablyBackpacks enabled!"), log);
        assertTrue(yml("config.yml").contains("probablybackpacks-addon.version"));
        assertTrue(yml("FoodInfo.yml").contains("foods.BREAD"));
        YamlConfiguration bp = yml("backpacks.yml"), up = yml("upgrades.yml");
        // Each backpack registers as many recipes as its entry in backpacks.yml lists; the id
        // serves as the failure message.
        for (String id : bp.getConfigurationSection("backpacks").getKeys(false))
            assertEquals(bp.getMapList("backpacks." + id + ".recipes").size(), api().getItemData(id).getRecipes().size(), id);
        // An upgrade has one recipe if its entry has a recipe key, and none otherwise.
        for (String id : up.getConfigurationSection("upgrades").getKeys(false))
            assertEquals(up.contains("upgrades." + id + ".recipe") ? 1 : 0, api().getItemData(id).getRecipes().size(), id);
        // 4 tiers of config.yml, each for ZOMBIE and SKELETON
        assertTrue(log.contains("Registered 8 backpack mob drop entries"), log);
    }

    @Test
    void olderConfigIsMigratedAndACurrentOneLeft() throws Exception {
        // Version 0.9 is below 1.0.0, so the start migrates; the custom hotkey slot must survive
        // while missing defaults such as the feeding interval are added.
        dataFile("config.yml", "probablybackpacks-addon:\n  version: \"0.9\"\n  hotkey:\n    slot: 3\n");
        // Existing slot counts and a custom backpack are kept while missing default backpacks such
        // as netherite are added.
        dataFile("backpacks.yml", "backpacks:\n  leather_backpack:\n    slots: 9\n  custom_backpack:\n    slots: 12\n");
        assertTrue(start().contains("Migrating config"));
        YamlConfiguration c = yml("config.yml");
        assertEquals("1.0.0", c.getString("probablybackpacks-addon.version"));
        assertEquals(3, c.getInt("probablybackpacks-addon.hotkey.slot"));
        assertEquals(10, c.getInt("probablybackpacks-addon.performance.feeding-tick-interval"));
        assertEquals(9, yml("backpacks.yml").getInt("backpacks.leather_backpack.slots"));
        assertEquals(12, yml("backpacks.yml").getInt("backpacks.custom_backpack.slots"));
        assertTrue(yml("backpacks.yml").contains("backpacks.netherite_backpack.recipes"));
        stop();
        // "1.0" equals 1.0.0: no migration
        dataFile("config.yml", "probablybackpacks-addon:\n  version: \"1.0\"\n");
        assertFalse(start().contains("Migrating config"));
        assertEquals("1.0", yml("config.yml").getString("probablybackpacks-addon.version"));
    }

    @Test
    void legacyBackpacksYmlMovesToBackpackData() throws Exception {
        // With CuriosPaper storage off, a UUID key under backpacks in backpacks.yml is legacy
        // player data; after a stop it must sit only in backpack_data.yml.
        String uuid = "0f8e6a52-6b9c-4a39-9d4e-2b1d0c3e4f50";
        dir.resolve("plugins/CuriosPaper").toFile().mkdirs();
        Files.writeString(dir.resolve("plugins/CuriosPaper/config.yml"), "storage: false\n");
        dataFile("backpacks.yml", "backpacks:\n  " + uuid + ":\n    type: iron_backpack\n");
        // An older config is migrated too, which must not take the legacy data with it.
        dataFile("config.yml", "probablybackpacks-addon:\n  version: '0.9'\n");
        start();
        // Backpack items still register when backpacks.yml also holds legacy data.
        assertNotNull(api().getItemData("leather_backpack"));
        stop();
        assertEquals("iron_backpack", yml("backpack_data.yml").getString("backpacks." + uuid + ".type"));
        assertFalse(yml("backpacks.yml").contains("backpacks." + uuid));
    }

    @Test
    void geyserSpigotFolderGetsMappingsAndPack() throws Exception {
        File spigot = dir.resolve("plugins/Geyser-Spigot").toFile(), geyser = dir.resolve("plugins/Geyser").toFile();
        spigot.mkdirs();
        geyser.mkdirs();
        start();
        // The mappings file must match the bundled resource byte for byte.
        assertArrayEquals(getClass().getResourceAsStream("/ProbablyBackpacks_mappings.json").readAllBytes(),
                Files.readAllBytes(new File(spigot, "custom_mappings/ProbablyBackpacks_mappings.json").toPath()));
        assertTrue(new File(spigot, "packs/ProbablyBackpack_Geyser.zip").isFile());
        // Geyser-Spigot wins over Geyser
        assertEquals(0, geyser.list().length);
    }

    @Test
    void updateCheckComparesTheServedVersion() throws Exception {
        // Answers the path as the version; "/gone" is not found.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Bound to port 0, the server takes a free port that getAddress reports when the config
        // URL is written.
        http.createContext("/", ex -> {
            String v = ex.getRequestURI().getPath().substring(1);
            byte[] b = v.getBytes(StandardCharsets.UTF_8);
            // The headers, carrying the body length, must go out before the body is written.
            ex.sendResponseHeaders(v.equals("gone") ? 404 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        try {
            // Each case pairs the served path with a line the log must contain.
            String[][] cases = {{"1.1.0", "A new version 1.1.0 is available (you run 1.0.0)."}, {"gone", "Update check failed"}};
            for (String[] c : cases) {
                dataFile("config.yml", "probablybackpacks-addon:\n  version: \"1.0.0\"\n  updates:\n    url: http://127.0.0.1:"
                        + http.getAddress().getPort() + "/" + c[0] + "\n");
                // The check runs on its own thread; a tick waits for it.
                String log = start() + run("tick");
                assertTrue(log.contains(c[1]), log);
                // Stopping before the next case lets its config be rewritten and the server start
                // again in the same folder.
                stop();
            }
        } finally {
            // Stops the HTTP server at once, even when an assertion fails.
            http.stop(0);
        }
    }
}
