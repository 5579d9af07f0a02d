/*
 * Tests that sneaking with the backpack in the held slot opens its view under each sneak type.
 * Each test writes a config naming the type with a one-second hold, starts the server and readies
 * Alex, then drives sneaks and ticks and checks the open view's title.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HotkeyTest extends ServerTest {

    /** Starts with that sneak type (hold 1 s) and Alex holding slot 9 with a backpack that has data. */
    private void start(String type) throws Exception {
        dataFile("config.yml", "probablybackpacks-addon:\n  version: \"1.0.0\"\n  hotkey:\n    sneak-type: "
                + type + "\n    sneak-hold-duration: 1\n");
        start();
        run("join Alex", "give Alex leather_backpack", "use Alex", "close Alex", "hold Alex 9");
    }

    private boolean open() {
        return player("Alex").getOpenInventory().getTitle().contains("Leather Backpack");
    }

    @Test
    void single() throws Exception {
        start("SINGLE");
        run("sneak Alex");
        assertTrue(open());
    }

    @Test
    void doubleSneak() throws Exception {
        start("DOUBLE");
        run("sneak Alex", "unsneak Alex", "tick 5");
        assertFalse(open());
        run("sneak Alex");
        assertTrue(open());
    }

    @Test
    void holdOpensAfterTheDuration() throws Exception {
        start("HOLD");
        // One second is 20 ticks, so letting go after 10 ends the hold before it completes.
        run("sneak Alex", "tick 10", "unsneak Alex", "tick 20");
        assertFalse(open());
        // Switching the held slot away and back during the hold keeps the view from opening.
        run("sneak Alex", "hold Alex 8", "hold Alex 9", "tick 20");
        assertFalse(open());
        run("unsneak Alex", "sneak Alex", "tick 19");
        assertFalse(open());
        // The 20th tick since the sneak completes the one-second hold.
        run("tick");
        assertTrue(open());
    }

    @Test
    void otherSlotOrExpiredWindowDoesNotOpen() throws Exception {
        start("DOUBLE");
        run("hold Alex 1", "sneak Alex", "unsneak Alex", "sneak Alex");
        assertFalse(open());
        // Twenty ticks between the two sneaks lets the double-sneak window lapse.
        run("unsneak Alex", "hold Alex 9", "sneak Alex", "unsneak Alex", "tick 20", "sneak Alex");
        assertFalse(open());
    }
}
