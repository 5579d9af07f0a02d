package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class BackpackUpdateTest extends ServerTest {

    private PersistentDataContainer tags(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer();
    }

    private String uuid(ItemStack item) {
        return tags(item).get(plugin().getBackpackManager().getBackpackUuidKey(), PersistentDataType.STRING);
    }

    @Test
    void givenAndDyedBackpacksGetUuidTypeAndColourAndKeepThem() {
        start();
        run("join Alex", "give Alex iron_backpack", "give Alex leather_backpack", "give Alex cobblestone 5", "give Alex dirt 2");
        // A dyed backpack as a mob drops it.
        ItemStack dyed = player("Alex").getInventory().getItem(1);
        ItemMeta meta = dyed.getItemMeta();
        meta.getPersistentDataContainer().set(plugin().getBackpackManager().getColorKey(), PersistentDataType.STRING, "red");
        dyed.setItemMeta(meta);

        String view = run("use Alex", "inv Alex");
        assertTrue(view.contains("raw 36: BARRIER") && !view.contains("raw 35: BARRIER"), view);
        String iron = uuid(player("Alex").getInventory().getItem(0));
        String leather = uuid(dyed);
        assertNotNull(iron);
        assertNotNull(leather);
        assertTrue(view.contains("UUID: " + iron) && view.contains("UUID: " + leather), view);
        assertFalse(tags(dyed).has(plugin().getBackpackManager().getColorKey(), PersistentDataType.STRING));

        run("click Alex 83", "click Alex 0", "close Alex", "equip Alex 1", "cmd Alex bp", "click Alex 84", "click Alex 0", "close Alex");
        assertEquals("red", plugin().getBackpackManager().getActiveBackpack(player("Alex")).getColor());
        assertTrue(run("inv Alex").contains("worn CARROT_ON_A_STICK model=probablybackpacks:leather/red cmd=101401"));

        restart();
        run("join Alex", "tick");
        assertEquals(iron, uuid(player("Alex").getInventory().getItem(0)));
        assertEquals(leather, uuid(api().getEquippedItem(player("Alex"), "back", 0)));
        assertEquals(2, count("Alex", "DIRT"));
        assertTrue(run("use Alex", "inv Alex").contains("raw 0: COBBLESTONE x5"));
    }
}
