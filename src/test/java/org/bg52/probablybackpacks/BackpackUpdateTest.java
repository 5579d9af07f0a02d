/*
 * Checks that backpack items carry a UUID in their persistent data and that BackpackManager holds
 * data of the matching type under that UUID. It covers a backpack that is given and then used, and
 * one that is already worn when the player joins.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class BackpackUpdateTest extends ServerTest {

    /**
     * Returns the UUID string stored under the plugin's backpack key, or null when the item has
     * none yet.
     */
    private String uuid(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer()
                .get(plugin().getBackpackManager().getBackpackUuidKey(), PersistentDataType.STRING);
    }

    @Test
    void givenBackpackGetsUuidDataAndTypeFromItsId() {
        start();
        String view = run("join Alex", "give Alex iron_backpack", "use Alex", "inv Alex");
        // The given backpack lands in slot 0 of the empty inventory.
        String iron = uuid(player("Alex").getInventory().getItem(0));
        assertTrue(view.contains("UUID: " + iron), view);
        assertEquals("iron_backpack", plugin().getBackpackManager().getBackpackData(iron).getType());
    }

    /** A backpack worn at join, or put on the back, gets its UUID there, so /bp opens it first. */
    @Test
    void wornBackpackGetsUuidAtJoinAndAtEquip() throws Exception {
        start();
        ItemStack worn = api().createItemStack("iron_backpack");
        // The item is made while the server runs and written while it is stopped, so it is already
        // in Bob's player data at the next start.
        stop();
        File file = new File(dir.toFile(), "playerdata/Bob.dat");
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new ItemStack[] {worn});
        }
        start();
        run("join Bob");
        assertNotNull(uuid(api().getEquippedItem(player("Bob"), "back", 0)));

        // Diamond is given first, so it sits in slot 0 for equip; the two-page diamond title then
        // shows that /bp opened that backpack.
        run("give Bob diamond_backpack", "give Bob copper_backpack", "equip Bob 0");
        assertTrue(run("cmd Bob bp", "inv Bob").contains("View \"Diamond Backpack (1/2)\""));
    }
}
