package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

class MagnetPickupTest extends ServerTest {

    /** Alex gets a backpack and the upgrade (inventory slots 0 and 1). */
    private void join(String upgrade) {
        start();
        run("join Alex", "give Alex leather_backpack", "give Alex " + upgrade);
    }

    /** Puts the upgrade of slot 1 into the backpack's upgrade slot through the backpack view. */
    private void putUpgrade() {
        run("use Alex", "click Alex 82", "click Alex 46", "close Alex");
    }

    @Test
    void magnetPullsItemsWithinItsRadiusOnly() {
        join("magnet_upgrade");
        putUpgrade();
        run("equip Alex 0", "drop Alex cobblestone 20 5", "drop Alex dirt 3 7", "tick 25");
        assertEquals(20, count("Alex", "COBBLESTONE"));
        assertEquals(0, count("Alex", "DIRT"));
        assertTrue(player("Alex").getWorld().getEntities().stream()
                .anyMatch(e -> e instanceof Item i && i.getItemStack().getType() == Material.DIRT));
    }

    @Test
    void pickupFillsTheBackpackAndLeavesTheOverflowToTheInventory() {
        join("pickup_upgrade");
        run("use Alex", "close Alex");
        assertTrue(run("drop Alex dirt 5 0", "tick").contains("Alex picked up DIRT x5"));

        putUpgrade();
        // 17 full slots and 40 more; of the next 64, 24 still fit into the 18 slots.
        for (int i = 0; i < 17; i++) run("drop Alex cobblestone 64 " + i % 2);
        run("drop Alex cobblestone 40 1", "tick");
        assertEquals(17 * 64 + 40, count("Alex", "COBBLESTONE"));
        assertTrue(run("drop Alex cobblestone 64 0", "tick").contains("Alex picked up COBBLESTONE x40"));
        assertEquals(18 * 64, count("Alex", "COBBLESTONE"));
        assertEquals(0, count("Alex", "DIRT"));
    }
}
