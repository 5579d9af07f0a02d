package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Backpacks and upgrades crafted from their recipes, through the first commit's crafting handlers. */
class CraftingTest extends ServerTest {

    /** Crafts a leather backpack into inventory slot 0 and returns `inv`. */
    private String craftLeather() {
        start();
        return run("join Alex", "give Alex leather 4", "give Alex string 4", "give Alex chest",
                "craft Alex 0 1 0 1 2 1 0 1 0", "click Alex 0", "close Alex") + run("inv Alex");
    }

    private static String uuid(String inv) {
        Matcher m = Pattern.compile("slot 0 raw \\d+: CARROT_ON_A_STICK.*UUID: ([0-9a-f-]{36})").matcher(inv);
        assertTrue(m.find(), inv);
        return m.group(1);
    }

    private String type() {
        return plugin().getBackpackManager().getActiveBackpack(player("Alex")).getType();
    }

    /** A crafted leather backpack gets a UUID and data; each tier from the one before keeps UUID and contents; diamond to netherite at a smithing view. */
    @Test
    void tiersKeepUuidAndContents() {
        String inv = craftLeather();
        assertFalse(inv.contains("slot 1"), inv);
        String first = uuid(inv);
        assertEquals(first, plugin().getBackpackManager().getActiveBackpack(player("Alex")).getUuid().toString());
        assertEquals("leather_backpack", type());
        run("give Alex cobblestone 5", "use Alex", "click Alex 82", "click Alex 0", "close Alex");
        String[] mats = {"copper_ingot", "iron_ingot", "gold_ingot", "diamond"}, tiers = {"copper", "iron", "gold", "diamond"};
        for (int i = 0; i < 4; i++) {
            inv = run("give Alex " + mats[i] + " 8", "craft Alex 1 1 1 1 0 1 1 1 1",
                    "click Alex 0" + (i == 2 ? " shift" : ""), "close Alex", "inv Alex");
            assertEquals(first, uuid(inv));
            assertEquals(tiers[i] + "_backpack", type());
            assertEquals(27 + 9 * i, contents("Alex").length);
            assertEquals(5, count("Alex", "COBBLESTONE"));
            assertEquals(1, inv.split("  slot \\d+ raw \\d+: CARROT").length - 1, inv);
        }
        inv = run("give Alex netherite_upgrade_smithing_template", "give Alex netherite_ingot",
                "smith Alex 1 0 2", "click Alex 3", "close Alex", "inv Alex");
        assertEquals(first, uuid(inv));
        assertEquals("netherite_backpack", type());
        assertEquals(72, contents("Alex").length);
        assertEquals(5, count("Alex", "COBBLESTONE"));
        // A tier can't be skipped: diamond wants a gold backpack in the middle.
        assertTrue(run("give Alex diamond 8", "craft Alex 1 1 1 1 0 1 1 1 1").contains("Result: empty"));
    }

    /** Another player's quit drops the backpack in the grid from the cache; taking the result loads it again. */
    @Test
    void tierCraftAfterAnotherPlayersQuitKeepsContents() {
        craftLeather();
        run("join Bob", "give Alex dirt 20", "use Alex", "click Alex 82", "click Alex 0", "close Alex",
                "give Alex copper_ingot 8", "craft Alex 1 1 1 1 0 1 1 1 1", "quit Bob", "tick 100", "click Alex 0", "close Alex");
        assertEquals("copper_backpack", type());
        assertEquals(20, count("Alex", "DIRT"));
    }

    /** upgrade_base -> stack_upgrade_0 -> stack_upgrade_1, each an ingredient of the next. */
    @Test
    void upgradesCraftedFromTheirRecipes() {
        start();
        String out = run("join Alex", "give Alex string 4", "give Alex leather 4", "give Alex paper",
                "craft Alex 0 1 0 1 2 1 0 1 0", "click Alex 0", "close Alex",
                "give Alex copper_ingot 4", "craft Alex - 1 - 1 0 1 - 1 -", "click Alex 0", "close Alex",
                "give Alex iron_ingot 4", "craft Alex - 1 - 1 0 1 - 1 -", "click Alex 0", "close Alex");
        assertTrue(out.contains("Result: PAPER x1 \"Upgrade Base\""), out);
        assertTrue(out.contains("Result: PAPER x1 \"Stack Upgrade I\""), out);
        String inv = run("inv Alex");
        assertTrue(inv.contains("slot 0 raw 32: PAPER x1 \"Stack Upgrade II\""), inv);
        assertFalse(inv.contains("slot 1"), inv);
    }
}
