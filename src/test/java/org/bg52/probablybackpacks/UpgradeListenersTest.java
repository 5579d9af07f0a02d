/*
 * Checks the refill, tool swapper, compacting and jukebox upgrades on a scripted server. Each test
 * packs a backpack through the helper below, runs player commands, then asserts on the held item,
 * on what count finds, on the cursor or on the command output. The last test packs without these
 * upgrades and expects none of their effects. count only sees the backpack's storage: a stack held
 * in the hand counts 0.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/**
 * Refill, tool swapper, compacting and jukebox upgrades (issue 7), each with and without its upgrade.
 */
class UpgradeListenersTest extends ServerTest {

    /**
     * Alex gets the backpack (inventory slot 0, held) and puts each item ("ITEM" or "ITEM N", no two alike)
     * in through its view as a player does: upgrades into the upgrade area, the rest into storage.
     */
    private void pack(String backpack, String... items) {
        start();
        run("join Alex", "give Alex " + backpack);
        for (String item : items) run("give Alex " + item);
        run("use Alex");
        // Upgrades fill the upgrade area from view slot 46 up, and everything else fills storage
        // from slot 0 up. For example, "refill_upgrade", "cobblestone 10", "bread 3" clicks 82 to
        // 46, 83 to 0 and 84 to 1.
        int upgrade = 46, storage = 0;
        for (int i = 0; i < items.length; i++) {
            // Item i is picked up from view slot 82 + i, which assumes the given items sit one
            // slot each, in order. Two alike would stack together and shift the later slots.
            run("click Alex " + (82 + i), "click Alex " + (items[i].contains("_upgrade") ? upgrade++ : storage++));
        }
        run("close Alex");
    }

    private Material hand() {
        return player("Alex").getInventory().getItemInMainHand().getType();
    }

    @Test
    void refillFillsTheHandAfterTheLastBlockAndTheLastFood() {
        pack("leather_backpack", "refill_upgrade", "cobblestone 10", "bread 3");
        run("give Alex cobblestone", "hold Alex 2", "place Alex", "tick");
        // Placing the single block empties the hand, so the refill upgrade moves the whole stack
        // of 10 out of storage.
        assertEquals(10, player("Alex").getInventory().getItemInMainHand().getAmount());
        assertEquals(Material.COBBLESTONE, hand());
        assertEquals(0, count("Alex", "COBBLESTONE"));

        // Hunger 10 lets Alex eat. Eating the last bread empties the hand, and the refill upgrade
        // moves all 3 loaves out of storage.
        run("give Alex bread", "hold Alex 3", "hunger Alex 10", "use Alex", "tick");
        assertEquals(Material.BREAD, hand());
        assertEquals(0, count("Alex", "BREAD"));
    }

    @Test
    void toolSwapperBringsTheBestPickaxeForStone() throws Exception {
        // The blacklist is written before pack, because pack is what calls start().
        dataFile("blacklist.yml", "blacklist: [DIRT]\n");
        pack("leather_backpack", "tool_swapper_upgrade", "wooden_pickaxe", "iron_pickaxe");
        // The iron pickaxe beats the wooden one for stone. The shovel it replaces goes into
        // storage, so the counts become 1 shovel, 1 wooden pickaxe and 0 iron pickaxes.
        run("give Alex iron_shovel", "hold Alex 2", "dig Alex stone");
        assertEquals(Material.IRON_PICKAXE, hand());
        assertEquals(1, count("Alex", "IRON_SHOVEL"));
        assertEquals(1, count("Alex", "WOODEN_PICKAXE"));
        assertEquals(0, count("Alex", "IRON_PICKAXE"));

        // A held backpack or blacklisted item is not swapped into a backpack.
        run("hold Alex 1", "dig Alex stone");
        assertEquals(Material.CARROT_ON_A_STICK, hand());
        run("give Alex dirt 5", "hold Alex 3", "dig Alex stone");
        assertEquals(Material.DIRT, hand());
        assertEquals(0, count("Alex", "DIRT"));
    }

    @Test
    void compactingTurnsPickedUpIngotsIntoBlocksAndCompactsOnClose() {
        pack("iron_backpack", "compacting_upgrade", "pickup_upgrade");
        // Twenty picked-up ingots make 2 blocks of 9 with 2 ingots left over.
        run("drop Alex iron_ingot 20 0", "tick");
        assertEquals(2, count("Alex", "IRON_BLOCK"));
        assertEquals(2, count("Alex", "IRON_INGOT"));

        // Seven more put in by hand beside the two make nine, compacted when the view closes.
        run("give Alex iron_ingot 7", "use Alex", "click Alex 82", "click Alex 0", "close Alex");
        assertEquals(3, count("Alex", "IRON_BLOCK"));
        assertEquals(0, count("Alex", "IRON_INGOT"));
    }

    @Test
    void jukeboxPlaysTheDiscAndHandsItBackAfterARestart() {
        pack("leather_backpack", "jukebox_upgrade");
        // Clicking the disc onto upgrade slot 46 starts it, and the disc leaves the cursor.
        String out = run("give Alex music_disc_cat", "use Alex", "click Alex 82", "click Alex 46");
        assertTrue(out.contains("[sound to Alex] MUSIC_DISC_CAT"), out);
        assertEquals(Material.AIR, player("Alex").getItemOnCursor().getType());

        restart();
        // After the restart, taking the disc back stops the sound and puts the same disc on the
        // cursor, so the disc was kept across the restart.
        out = run("join Alex", "use Alex", "click Alex 46");
        assertTrue(out.contains("[sound stop to Alex] MUSIC_DISC_CAT"), out);
        assertEquals(Material.MUSIC_DISC_CAT, player("Alex").getItemOnCursor().getType());
    }

    @Test
    void withoutTheirUpgradesNothingIsRefilledSwappedCompactedOrPlayed() {
        pack("iron_backpack", "pickup_upgrade", "cobblestone 10", "iron_pickaxe");
        run("give Alex cobblestone", "hold Alex 2", "place Alex", "tick");
        // Without refill, placing the last block leaves the hand empty and the 10 blocks stay in
        // storage.
        assertEquals(Material.AIR, hand());
        assertEquals(10, count("Alex", "COBBLESTONE"));

        run("give Alex iron_shovel", "dig Alex stone");
        assertEquals(Material.IRON_SHOVEL, hand());

        run("drop Alex iron_ingot 20 0", "tick");
        // The pickup upgrade still stores all 20 ingots, but without compacting none turn into
        // blocks.
        assertEquals(20, count("Alex", "IRON_INGOT"));

        String out = run("give Alex music_disc_cat", "hold Alex 1", "use Alex", "click Alex 83", "click Alex 46");
        assertFalse(out.contains("[sound"), out);
    }
}
