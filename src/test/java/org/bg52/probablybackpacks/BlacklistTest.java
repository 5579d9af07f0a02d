/*
 * Checks the blacklist view end to end. Clicks edit blacklist.yml, and the edits survive a
 * restart. A magnet backpack leaves a blacklisted drop lying on the ground while it picks up other
 * items.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

class BlacklistTest extends ServerTest {

    @Test
    void addAndRemoveThroughView() throws Exception {
        start();
        File file = dataFile("blacklist.yml", null);
        // Raw 81 is hotbar slot 0, below the 54-slot list, so this click adds cobblestone.
        String out = run("join Alex", "give Alex cobblestone 5", "cmd Alex bp blacklist", "click Alex 81");
        assertTrue(out.contains("Added COBBLESTONE"), out);
        assertTrue(Files.readString(file.toPath()).contains("COBBLESTONE"));
        // The click only edits the list; the item stays where it was.
        assertEquals(5, player("Alex").getInventory().getItem(0).getAmount());

        restart();
        run("join Alex", "cmd Alex bp blacklist");
        // After the restart the list is read back from the file and drawn from slot 0.
        assertEquals(Material.COBBLESTONE, player("Alex").getOpenInventory().getItem(0).getType());
        // Raw 0 is inside the list, so this click removes the entry.
        out = run("click Alex 0");
        assertTrue(out.contains("Removed COBBLESTONE"), out);
        assertNull(player("Alex").getOpenInventory().getItem(0));
        assertFalse(Files.readString(file.toPath()).contains("COBBLESTONE"));
    }

    @Test
    void blacklistedItemKeptOut() {
        start();
        // The magnet goes into raw 46 of the backpack; in the blacklist view, raw 83 is hotbar
        // slot 2, which holds the cobblestone.
        run("join Alex", "give Alex leather_backpack", "give Alex magnet_upgrade", "give Alex cobblestone 5",
                "use Alex", "click Alex 82", "click Alex 46", "close Alex",
                "cmd Alex bp blacklist", "click Alex 83", "close Alex");
        run("drop Alex cobblestone 3 5", "drop Alex dirt 3 5", "tick 25");
        // The dirt was collected within the 25 ticks, while the cobblestone drop is still an
        // entity in the world.
        assertEquals(3, count("Alex", "DIRT"));
        assertEquals(0, count("Alex", "COBBLESTONE"));
        assertTrue(player("Alex").getWorld().getEntities().stream()
                .anyMatch(e -> e instanceof Item i && i.getItemStack().getType() == Material.COBBLESTONE));
    }
}
