/*
 * Tests how backpack records and workstation indexes are kept: in CuriosPaper's SQLite tables when
 * its storage is on, or in YAML files when it is off. It also covers how the YAML data migrates
 * into the tables, how failed writes and unreadable rows are handled, and that each backpack's
 * furnace keeps its own contents. The helpers set CuriosPaper's storage flag before a start, build
 * a backpack whose furnace has been opened so that it holds an index, and read or change the
 * database directly between server runs.
 */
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
        // Raw 82 and 83 are hotbar slots 1 and 2, holding the upgrade and the cobblestone; the
        // upgrade goes in through raw 46 and the cobblestone is shift-clicked in. Raw 49 then
        // opens the furnace, which gives the backpack a workstation index.
        run("join " + name, "give " + name + " leather_backpack", "give " + name + " furnace_upgrade",
                "give " + name + " cobblestone 10", "use " + name, "click " + name + " 82", "click " + name + " 46",
                "click " + name + " 83 shift", "click " + name + " 49", "close " + name, "tick", "close " + name);
        return plugin().getBackpackManager().getActiveBackpack(player(name)).getUuid().toString();
    }

    /**
     * Joins the first two columns of each row with a space, as in "<uuid> 0"; the database is
     * CuriosPaper's storage.db in the test folder.
     */
    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/CuriosPaper/storage.db"));
                ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) rows.add(rs.getString(1) + " " + rs.getString(2));
        }
        return rows;
    }

    private void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/CuriosPaper/storage.db"))) {
            for (String st : statements) c.createStatement().executeUpdate(st);
        }
    }

    /** Turns the accessory plug-in's storage on or off for the next start. */
    private void storage(boolean on) throws Exception {
        Path curios = dir.resolve("plugins/CuriosPaper/config.yml");
        Files.createDirectories(curios.getParent());
        // Overwrites CuriosPaper's whole config with this one flag.
        Files.writeString(curios, "storage: " + on + "\n");
    }

    private Path file(String name) {
        return dir.resolve("plugins/ProbablyBackpacks/" + name);
    }

    @Test
    void storageKeepsBackpacksAndWorkstationIndexesInItsTables() throws Exception {
        start();
        String alex = backpack("Alex");
        restart();
        // After a restart each table has one row for Alex, whose furnace took index 0.
        assertEquals(List.of(alex + " leather_backpack"), rows("SELECT uuid, type FROM probably_backpacks"));
        assertEquals(List.of(alex + " 0"), rows("SELECT uuid, idx FROM probably_workstations"));
        run("join Alex");
        assertEquals(10, count("Alex", "COBBLESTONE"));
        // Alex's index came back, so a new backpack gets the next one.
        String bob = backpack("Bob");
        // A second backpack gets index 1, which shows the stored index was read back rather than
        // counting from 0 again.
        assertTrue(rows("SELECT uuid, idx FROM probably_workstations").contains(bob + " 1"));
    }

    @Test
    void withoutStorageYamlFilesKeepThemUntilStorageMigratesThem() throws Exception {
        storage(false);
        start();
        String alex = backpack("Alex");
        restart();
        // With storage off, the YAML files hold the backpack and its index.
        assertTrue(Files.readString(file("backpack_data.yml")).contains(alex));
        assertTrue(Files.readString(file("workstations.yml")).contains(alex + ": 0"));
        run("join Alex");
        assertEquals(10, count("Alex", "COBBLESTONE"));

        // Turning storage on makes the next start migrate both files into the tables and rename
        // each with a .migrated suffix.
        storage(true);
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

    /** Writes to one table fail during the migration; the legacy files stay in use until the next start migrates them. */
    @ParameterizedTest
    @ValueSource(strings = {"probably_backpacks", "probably_workstations"})
    void failedMigrationIsFinishedByTheNextStart(String failing) throws Exception {
        storage(false);
        start();
        String alex = backpack("Alex");
        stop();
        storage(true);
        // Creating the tables before the start lets a trigger abort every insert into the table
        // under test, so the migration's writes there fail.
        sql("CREATE TABLE probably_backpacks (uuid VARCHAR(36), type VARCHAR(64), color VARCHAR(32),"
                + " jukebox_disc VARCHAR(64), inventory LONGTEXT, upgrades LONGTEXT, PRIMARY KEY (uuid))",
                "CREATE TABLE probably_workstations (uuid VARCHAR(36), idx INTEGER, PRIMARY KEY (uuid))",
                "CREATE TRIGGER down BEFORE INSERT ON " + failing + " BEGIN SELECT RAISE(ABORT, 'down'); END");
        start();
        // Bob's backpack, made during the failed run, takes index 1.
        String bob = backpack("Bob");
        stop();
        sql("DROP TRIGGER down");
        // With the trigger gone, the next start completes the migration and both backpacks appear.
        start();
        assertEquals(List.of(alex + " 0", bob + " 1"), rows("SELECT uuid, idx FROM probably_workstations ORDER BY idx"));
        assertEquals(2, rows("SELECT uuid, type FROM probably_backpacks").size());
        run("join Alex");
        assertEquals(10, count("Alex", "COBBLESTONE"));
    }

    /** A row that can't be read is skipped, and its index is not handed out again. */
    @Test
    void unreadableWorkstationRowKeepsTheOthers() throws Exception {
        start();
        String alex = backpack("Alex");
        stop();
        // Leaves one row whose uuid is not a UUID, at index 1, next to Alex's row at index 0.
        sql("DELETE FROM probably_workstations", "INSERT INTO probably_workstations (uuid, idx) VALUES ('junk', 1)",
                "INSERT INTO probably_workstations (uuid, idx) VALUES ('" + alex + "', 0)");
        start();
        run("join Alex", "use Alex", "click Alex 49", "close Alex");
        String bob = backpack("Bob");
        // Bob gets index 2 rather than the junk row's 1, and the junk row stays.
        assertEquals(List.of(alex + " 0", "junk 1", bob + " 2"), rows("SELECT uuid, idx FROM probably_workstations ORDER BY idx"));
    }

    /** Contents that can't be read stay as stored through a tier craft and a pickup, and the view does not open. */
    @Test
    void unreadableContentsAreKept() throws Exception {
        start();
        run("join Alex", "give Alex leather_backpack", "give Alex pickup_upgrade", "give Alex cobblestone 10", "use Alex",
                "click Alex 82", "click Alex 46", "click Alex 83 shift", "close Alex");
        stop();
        // Keeps only the first 40 characters of the stored inventory, so it can no longer be
        // decoded.
        sql("UPDATE probably_backpacks SET inventory = substr(inventory, 1, 40)");
        // The stored row reads "<inventory> leather_backpack" and is compared again after the
        // craft.
        String stored = rows("SELECT inventory, type FROM probably_backpacks").get(0);
        start();
        // Eight ingots go around the backpack in slot 0; after the craft the backpack is used and
        // dirt is dropped for the pickup upgrade.
        String out = run("join Alex", "give Alex copper_ingot 8", "craft Alex 1 1 1 1 0 1 1 1 1", "click Alex 0",
                "close Alex", "use Alex", "drop Alex dirt 5 0", "tick");
        assertTrue(out.contains("contents can't be read"), out);
        stop();
        // Only the type changes, to copper; the truncated inventory text is unchanged.
        assertEquals(List.of(stored.replace("leather", "copper")), rows("SELECT inventory, type FROM probably_backpacks"));
    }

    @Test
    void eachBackpackFurnaceKeepsItsOwnContents() {
        start();
        for (String p : List.of("Alex", "Bob")) {
            run("join " + p, "give " + p + " leather_backpack", "give " + p + " furnace_upgrade", "use " + p,
                    "click " + p + " 82", "click " + p + " 46");
        }
        // In the furnace view raw 31 is hotbar slot 1, so the three ore go into furnace slot 0;
        // the view is closed and reopened a tick later.
        run("give Alex iron_ore 3", "click Alex 49", "click Alex 31", "click Alex 0", "close Alex", "tick", "click Alex 49");
        Inventory alex = player("Alex").getOpenInventory().getTopInventory();
        assertEquals("IRON_ORE x3", alex.getItem(0).getType() + " x" + alex.getItem(0).getAmount());

        run("click Bob 49");
        Inventory bob = player("Bob").getOpenInventory().getTopInventory();
        // Bob's view is a furnace too, but its input slot is empty.
        assertEquals("FURNACE", bob.getType().name());
        assertNull(bob.getItem(0));
    }

    /** The index is stored; the furnace's contents stay in its world block, which the server keeps across a restart. */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void furnaceKeepsItsContentsAcrossARestart(boolean storage) throws Exception {
        // Runs once with the tables and once with the YAML files.
        storage(storage);
        start();
        backpack("Alex");
        // The ore is placed and the view left open when the restart comes.
        run("give Alex iron_ore 5", "use Alex", "click Alex 49", "click Alex 31", "click Alex 0");
        restart();
        String out = run("join Alex", "use Alex", "click Alex 49", "inv Alex");
        assertTrue(out.contains("View \"Furnace\" FURNACE:\n  raw 0: IRON_ORE x5\n"), out);
    }
}
