package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Storage of backpacks and workstation indexes, and the backpack's furnace (issue 9). In the
 * 54-slot view, hotbar slot N is raw 81+N; in a furnace view raw 30+N.
 */
class StorageTest extends ServerTest {

    /** A leather backpack with the furnace upgrade and 10 cobblestone, its furnace opened once. */
    private String backpack(String name) {
        run("join " + name, "give " + name + " leather_backpack", "give " + name + " furnace_upgrade",
                "give " + name + " cobblestone 10", "use " + name, "click " + name + " 82", "click " + name + " 46",
                "click " + name + " 83 shift", "click " + name + " 49", "close " + name, "tick", "close " + name);
        return plugin().getBackpackManager().getActiveBackpack(player(name)).getUuid().toString();
    }

    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/CuriosPaper/storage.db"));
                ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) rows.add(rs.getString(1) + " " + rs.getString(2));
        }
        return rows;
    }

    private Path file(String name) {
        return dir.resolve("plugins/ProbablyBackpacks/" + name);
    }

    @Test
    void storageKeepsBackpacksAndWorkstationIndexesInItsTables() throws Exception {
        start();
        String alex = backpack("Alex");
        restart();
        assertEquals(List.of(alex + " leather_backpack"), rows("SELECT uuid, type FROM probably_backpacks"));
        assertEquals(List.of(alex + " 0"), rows("SELECT uuid, idx FROM probably_workstations"));
        run("join Alex");
        assertEquals(10, count("Alex", "COBBLESTONE"));
        // Alex's index came back, so a new backpack gets the next one.
        String bob = backpack("Bob");
        assertTrue(rows("SELECT uuid, idx FROM probably_workstations").contains(bob + " 1"));
    }

    @Test
    void withoutStorageYamlFilesKeepThemUntilStorageMigratesThem() throws Exception {
        Path curios = dir.resolve("plugins/CuriosPaper/config.yml");
        Files.createDirectories(curios.getParent());
        Files.writeString(curios, "storage: false\n");
        start();
        String alex = backpack("Alex");
        restart();
        assertTrue(Files.readString(file("backpack_data.yml")).contains(alex));
        assertTrue(Files.readString(file("workstations.yml")).contains(alex + ": 0"));
        run("join Alex");
        assertEquals(10, count("Alex", "COBBLESTONE"));

        Files.writeString(curios, "storage: true\n");
        restart();
        for (String name : List.of("backpack_data.yml", "workstations.yml")) {
            assertFalse(Files.exists(file(name)), name);
            assertTrue(Files.exists(file(name + ".migrated")), name);
        }
        assertEquals(List.of(alex + " leather_backpack"), rows("SELECT uuid, type FROM probably_backpacks"));
        assertEquals(List.of(alex + " 0"), rows("SELECT uuid, idx FROM probably_workstations"));
        run("join Alex");
        assertEquals(10, count("Alex", "COBBLESTONE"));
    }

    @Test
    void eachBackpackFurnaceKeepsItsOwnContents() {
        start();
        for (String p : List.of("Alex", "Bob")) {
            run("join " + p, "give " + p + " leather_backpack", "give " + p + " furnace_upgrade", "use " + p,
                    "click " + p + " 82", "click " + p + " 46");
        }
        run("give Alex iron_ore 3", "click Alex 49", "click Alex 31", "click Alex 0", "close Alex", "tick", "click Alex 49");
        Inventory alex = player("Alex").getOpenInventory().getTopInventory();
        assertEquals("IRON_ORE x3", alex.getItem(0).getType() + " x" + alex.getItem(0).getAmount());

        run("click Bob 49");
        Inventory bob = player("Bob").getOpenInventory().getTopInventory();
        assertEquals("FURNACE", bob.getType().name());
        assertNull(bob.getItem(0));
    }

    /** The index is stored; the furnace's contents stay in its world block, which the server keeps across a restart. */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void furnaceKeepsItsContentsAcrossARestart(boolean storage) throws Exception {
        Path curios = dir.resolve("plugins/CuriosPaper/config.yml");
        Files.createDirectories(curios.getParent());
        Files.writeString(curios, "storage: " + storage + "\n");
        start();
        backpack("Alex");
        run("give Alex iron_ore 5", "use Alex", "click Alex 49", "click Alex 31", "click Alex 0");
        restart();
        String out = run("join Alex", "use Alex", "click Alex 49", "inv Alex");
        assertTrue(out.contains("View \"Furnace\" FURNACE:\n  raw 0: IRON_ORE x5\n"), out);
    }
}
