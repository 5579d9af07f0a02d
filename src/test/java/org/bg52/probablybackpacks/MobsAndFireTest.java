/*
 * Tests that mobs spawn wearing backpacks, sometimes dyed, and drop them, that a dyed backpack
 * keeps its colour when picked up, worn and crafted up a tier, and that only netherite backpacks
 * survive fire. The dyed tests share dyedDrop, which rewrites the config so every zombie drops,
 * then kills zombies until a dyed drop appears in the console output. The regex groups from that
 * line give the drop's entity id, tier, colour and model data for the later checks.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Dyed looks, mobs wearing and dropping backpacks, and fire on dropped backpacks. */
class MobsAndFireTest extends ServerTest {
    /**
     * A colour's position in this list, plus one, times 100 is the colour's part of the model
     * data.
     */
    private static final List<String> COLORS = List.of("black", "blue", "brown", "cyan", "gray", "green", "light_blue",
            "light_gray", "lime", "magenta", "orange", "pink", "purple", "red", "white", "yellow");
    private static final List<String> TIERS = List.of("leather", "copper", "iron", "gold", "diamond");

    /** The custom model data of a tier in a colour. */
    private static int cmd(String tier, String color) {
        // For example iron in blue: 100000 + 100 × (1 + 1) + 2 + 1 = 100203.
        return 100000 + 100 * (COLORS.indexOf(color) + 1) + TIERS.indexOf(tier) + 1;
    }

    /** Every zombie may drop a backpack (skeletons none); returns the line that killed the first to drop a dyed one. */
    private Matcher dyedDrop() throws Exception {
        // Edits the bundled config's text, so the drop chance of 0.005 and the mob list must
        // appear there exactly as written.
        dataFile("config.yml", new String(getClass().getResourceAsStream("/config.yml").readAllBytes())
                .replace("chance: 0.005", "chance: 1.0").replace("[ZOMBIE, SKELETON]", "[ZOMBIE]"));
        start();
        run("join Alex");
        for (int i = 0; i < 300; i++) {
            // Each mob away from the drops of the last.
            player("Alex").teleport(new Location(Bukkit.getServer().getWorld("world"), 10 * i, 64, 0));
            String mob = run("spawn ZOMBIE");
            // Drops the first character of the spawn output and takes the text up to the first
            // space as the entity id passed to kill.
            String drops = run("kill " + mob.substring(1, mob.indexOf(' ')));
            // Groups are entity id, tier, colour and model data; the lookahead skips undyed drops
            // whose model path ends in base.
            Matcher m = Pattern.compile("#(\\d+) item .* model probablybackpacks:(\\w+)/(?!base)(\\w+) cmd (\\d+)").matcher(drops);
            if (!m.find()) continue;
            // The mob wore the colour it drops.
            assertTrue(mob.contains(" wearing CARROT_ON_A_STICK model=probablybackpacks:") && mob.contains("/" + m.group(3) + " cmd="), mob);
            return m;
        }
        // Three hundred zombies without a dyed drop fail the test.
        return fail("no dyed drop");
    }

    private static Entity entity(String id) {
        // Throws if no entity in the world has that id.
        return Bukkit.getServer().getWorld("world").getEntities().stream().filter(e -> e.getEntityId() == Integer.parseInt(id)).findFirst().get();
    }

    @Test
    void mobsWearAndDropBackpacksSomeDyed() throws Exception {
        Matcher m = dyedDrop();
        assertEquals(cmd(m.group(2), m.group(3)), Integer.parseInt(m.group(4)));
        assertEquals(m.group(3), ((Item) entity(m.group(1))).getItemStack().getItemMeta().getPersistentDataContainer()
                .get(plugin().getBackpackManager().getColorKey(), PersistentDataType.STRING));
        String mob = run("spawn SKELETON");
        assertFalse(mob.contains("wearing"), mob);
        assertFalse(run("kill " + mob.substring(1, mob.indexOf(' '))).contains(" item "));
    }

    /** Picked up and worn, a dyed backpack looks dyed; crafted into the next tier, it stays dyed. */
    @Test
    void dyedBackpackWornAndCrafted() throws Exception {
        Matcher m = dyedDrop();
        // Standing on the dropped item and ticking lets Alex pick it up into slot 0.
        player("Alex").teleport(entity(m.group(1)).getLocation());
        run("tick");
        Matcher slot0 = Pattern.compile("slot 0 raw \\d+: CARROT.* model probablybackpacks:(\\w+)/(\\w+) ").matcher(run("inv Alex"));
        assertTrue(slot0.find());
        String tier = slot0.group(1), color = slot0.group(2);
        assertEquals(color, plugin().getBackpackManager().getActiveBackpack(player("Alex")).getColor());
        assertTrue(run("equip Alex 0", "inv Alex").contains(" worn CARROT_ON_A_STICK model=probablybackpacks:"
                + tier + "/" + color + " cmd=" + cmd(tier, color)));
        String next = TIERS.get(TIERS.indexOf(tier) + 1);
        // The material that crafts each tier into the next, in the order of TIERS.
        String mat = List.of("copper_ingot", "iron_ingot", "gold_ingot", "diamond").get(TIERS.indexOf(tier));
        Matcher s = Pattern.compile("slot (\\d) raw \\d+: " + mat.toUpperCase()).matcher(run("equip Alex 0", "give Alex " + mat + " 8", "inv Alex"));
        assertTrue(s.find());
        String g = s.group(1);
        // With the ingots in slot 3 the grid reads "3 3 3 3 0 3 3 3 3", the backpack in the centre
        // ringed by eight ingots; clicking raw 0 takes the result.
        String inv = run("craft Alex " + (g + " ").repeat(4) + "0" + (" " + g).repeat(4), "click Alex 0", "close Alex", "inv Alex");
        assertTrue(inv.contains("model probablybackpacks:" + next + "/" + color + " cmd " + cmd(next, color)), inv);
        assertEquals(color, plugin().getBackpackManager().getActiveBackpack(player("Alex")).getColor());
    }

    /** A dropped netherite backpack withstands fire, lava and fire tick; a leather one burns. */
    @Test
    void onlyNetheriteBackpacksWithstandFire() {
        start();
        String out = run("join Alex", "drop Alex netherite_backpack 1 5", "drop Alex leather_backpack 1 5");
        // The netherite backpack is dropped first, so group 1 is its id and group 2 the leather
        // one's.
        Matcher m = Pattern.compile("#(\\d+) item .*\n#(\\d+) item ").matcher(out);
        assertTrue(m.find(), out);
        for (String cause : new String[] {"FIRE", "LAVA", "FIRE_TICK"}) {
            out = run("burn " + m.group(1) + " " + cause);
            assertTrue(out.contains("#" + m.group(1) + " is not hurt by " + cause), out);
            assertFalse(out.contains("catches fire"), out);
        }
        out = run("burn " + m.group(2) + " FIRE");
        assertTrue(out.contains("#" + m.group(2) + " catches fire\n#" + m.group(2) + " is gone"), out);
    }
}
