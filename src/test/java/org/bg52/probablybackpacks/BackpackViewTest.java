/*
 * Drives a player through the backpack view with scripted clicks and checks the titles, slot
 * contents and stored contents that result. Items are given in order, filling hotbar slots from 0
 * up, and the raw slots in the clicks depend on that order. Raw 53 and 45 turn pages, raw 46 takes
 * an upgrade and raw 49 opens the crafting station.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * The backpack view (issue 3). In the 54-slot view, hotbar slot N is raw 81+N.
 */
class BackpackViewTest extends ServerTest {

    /**
     * The title and inventory type that the inventory dump prints for an open leather backpack.
     */
    private static final String VIEW = "View \"Leather Backpack\" CHEST";

    @Test
    void givenBackpackOpensWithUseAndBp() {
        start();
        run("join Alex", "give Alex leather_backpack");
        assertTrue(run("use Alex", "inv Alex").contains(VIEW));
        run("close Alex");
        assertTrue(run("cmd Alex bp", "inv Alex").contains(VIEW));

        // Bob has no backpack, the bare "bp" runs from the console, and "bp open" is an unknown
        // subcommand.
        String out = run("join Bob", "cmd Bob bp", "bp", "cmd Alex bp open");
        assertTrue(out.contains("[to Bob] You don't have a backpack."), out);
        assertTrue(out.contains("[to CONSOLE] This command is for players."), out);
        assertTrue(out.contains("[to Alex] Usage: /bp [blacklist]"), out);
    }

    @Test
    void clickedItemsStayAfterCloseStopAndStart() {
        start();
        // Raw 82 is hotbar slot 1, where the cobblestone lies after the backpack in slot 0; the
        // second click puts all 10 into backpack slot 3.
        run("join Alex", "give Alex leather_backpack", "give Alex cobblestone 10", "use Alex",
                "click Alex 82", "click Alex 3", "close Alex");
        assertEquals(10, contents("Alex")[3].getAmount());
        // The restart shows the contents were saved, not just held in memory.
        restart();
        run("join Alex");
        assertEquals(10, count("Alex", "COBBLESTONE"));
        assertTrue(run("use Alex", "inv Alex").contains("raw 3: COBBLESTONE x10"));
    }

    @Test
    void pagesOfALargeBackpackKeepTheirItems() {
        start();
        run("join Alex", "give Alex diamond_backpack", "give Alex cobblestone 5", "use Alex");
        assertTrue(run("click Alex 53", "inv Alex").contains("View \"Diamond Backpack (2/2)\""));
        run("click Alex 82", "click Alex 0");
        assertTrue(run("click Alex 45", "inv Alex").contains("View \"Diamond Backpack (1/2)\""));
        run("close Alex");
        ItemStack[] items = contents("Alex");
        // Page 2 slot 0 is stored at index 45, so a page covers 45 storage slots and index 0, page
        // 1 slot 0, stays empty.
        assertEquals("COBBLESTONE", items[45].getType().name());
        assertEquals(5, items[45].getAmount());
        assertNull(items[0]);
    }

    @Test
    void magnetUpgradeInTheUpgradeAreaMakesAMagnetPlayer() {
        start();
        run("join Alex", "give Alex leather_backpack", "give Alex magnet_upgrade", "use Alex", "click Alex 82");
        UUID alex = player("Alex").getUniqueId();
        assertFalse(plugin().getBackpackManager().getMagnetPlayers().contains(alex));
        // Putting the upgrade into raw 46 registers the player and taking it out unregisters them,
        // without a close in between.
        run("click Alex 46");
        assertTrue(plugin().getBackpackManager().getMagnetPlayers().contains(alex));
        run("click Alex 46");
        assertFalse(plugin().getBackpackManager().getMagnetPlayers().contains(alex));
    }

    @Test
    void craftingStationOpensAWorkbenchAndReturnsToTheBackpack() {
        start();
        run("join Alex", "give Alex leather_backpack", "give Alex crafting_station", "use Alex",
                "click Alex 82", "click Alex 46");
        assertTrue(run("click Alex 49", "inv Alex").contains("View \"Crafting\" WORKBENCH"));
        run("close Alex");
        // One tick after the workbench closes, the backpack view is open again.
        assertTrue(run("tick", "inv Alex").contains(VIEW));
    }

    @Test
    void stackUpgradeLetsShiftClickPass64AndUnstacksWhenTakenOut() {
        start();
        // Hotbar slots 2 and 3 (raw 83, 84) each hold 64. The first stack goes to slot 5 by hand
        // and the second by shift-click. The 128 split into 96 in slot 5, shown as x64 with an
        // Amount lore, and 32 in slot 0.
        run("join Alex", "give Alex leather_backpack", "give Alex stack_upgrade_0", "give Alex cobblestone 64",
                "give Alex cobblestone 64", "use Alex", "click Alex 82", "click Alex 46",
                "click Alex 83", "click Alex 5", "click Alex 84 shift");
        String view = run("inv Alex");
        assertTrue(view.contains("raw 5: COBBLESTONE x64 lore [Amount: 96]"), view);
        assertTrue(view.contains("raw 0: COBBLESTONE x32"), view);
        // Both hotbar stacks were used up.
        assertFalse(view.matches("(?s).*raw 8[34]: COBBLESTONE.*"), view);
        // The clicked slot of 96 hands out a plain 64 and keeps 32, though slot 0 holds the same; shifted back in, 32 make 96.
        view = run("click Alex 5", "inv Alex");
        assertTrue(view.contains("cursor: COBBLESTONE x64\n") && view.contains("raw 5: COBBLESTONE x32\n")
                && view.contains("raw 0: COBBLESTONE x32\n"), view);
        // Puts the cursor's 64 into hotbar slot 2 and shift-clicks it back, which fills slot 0 to
        // 96.
        run("click Alex 83", "click Alex 83 shift");
        assertEquals(96, contents("Alex")[0].getAmount());

        // With the upgrade taken out of raw 46, the 128 end as 64 in index 0, which loses its
        // lore, and 64 in index 5.
        run("click Alex 46", "close Alex");
        ItemStack[] items = contents("Alex");
        assertEquals(64, items[0].getAmount());
        assertFalse(items[0].getItemMeta().hasLore());
        assertEquals(64, items[5].getAmount());
    }

    @Test
    void backpacksBlacklistedItemsAndLockedSlotsTakeNothing() throws Exception {
        // DIRT is listed before the server starts, so it is loaded with the blacklist.
        dataFile("blacklist.yml", "blacklist: [DIRT]\n");
        start();
        run("join Alex", "give Alex leather_backpack", "give Alex leather_backpack", "give Alex dirt",
                "give Alex cobblestone", "use Alex");
        // These clicks try to put the second backpack into the view by hand and by shift-click,
        // then do the same with the dirt.
        run("click Alex 82", "click Alex 0", "click Alex 82", "click Alex 82 shift", "click Alex 83 shift",
                "click Alex 83", "click Alex 1");
        // After raw 84 the cursor holds the cobblestone, and slot 18, drawn as a barrier, refuses
        // it.
        String out = run("click Alex 84", "click Alex 18", "inv Alex");
        assertTrue(out.contains("raw 18: BARRIER"), out);
        assertTrue(out.contains("cursor: COBBLESTONE x1"), out);
        run("close Alex");
        // None of the attempts left anything in storage.
        assertTrue(Arrays.stream(contents("Alex")).allMatch(Objects::isNull));
    }
}
