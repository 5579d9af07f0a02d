package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * Feeding and stack upgrades (issue 9), put into the upgrade area through the view. In the
 * 54-slot view, hotbar slot N is raw 81+N and inventory slot 9+N is raw 54+N.
 */
class FeedingAndStacksTest extends ServerTest {

    @Test
    void hungryPlayerEatsTheBestFoodEachIntervalAndAFullOneNothing() {
        start();
        run("join Alex", "give Alex leather_backpack", "give Alex feeding_upgrade", "give Alex bread 3",
                "give Alex apple", "give Alex golden_apple 2", "use Alex", "click Alex 82", "click Alex 46",
                "click Alex 83 shift", "click Alex 84 shift", "click Alex 85 shift", "close Alex");
        Player alex = player("Alex");
        run("tick 30"); // the first feeding run, Alex full
        assertEquals(List.of(3, 1, 2), List.of(count("Alex", "BREAD"), count("Alex", "APPLE"), count("Alex", "GOLDEN_APPLE")));

        run("hunger Alex 10", "tick 9");
        assertEquals(2, count("Alex", "GOLDEN_APPLE"));
        run("tick");
        assertEquals(1, count("Alex", "GOLDEN_APPLE"));
        assertEquals(14, alex.getFoodLevel());
        assertEquals(14f, alex.getSaturation()); // 5 + 9.6, but no more than the food level
        Set<String> effects = alex.getActivePotionEffects().stream().map(e -> e.getType().getName()).collect(Collectors.toSet());
        assertEquals(Set.of("REGENERATION", "ABSORPTION"), effects);

        run("tick 20"); // the other golden apple, then bread, the next best
        assertEquals(List.of(2, 1, 0), List.of(count("Alex", "BREAD"), count("Alex", "APPLE"), count("Alex", "GOLDEN_APPLE")));
        assertEquals(20, alex.getFoodLevel());
        assertEquals(20f, alex.getSaturation());
        run("tick 10");
        assertEquals(2, count("Alex", "BREAD"));
    }

    @Test
    void highestStackTierSetsTheSlotLimitAndToolsStayOne() {
        start();
        run("join Alex", "give Alex iron_backpack", "give Alex stack_upgrade_3", "give Alex stack_upgrade_1",
                "use Alex", "click Alex 82", "click Alex 46", "click Alex 83", "click Alex 47",
                "give Alex cobblestone 640", "give Alex diamond_pickaxe 2");
        for (int raw : new int[] {82, 83, 84, 85, 86, 87, 88, 89, 54, 55, 56, 57}) run("click Alex " + raw + " shift");
        run("close Alex");
        // Stack_Upgrade_3 is 512 in config.yml.
        List<String> slots = new ArrayList<>();
        for (ItemStack item : contents("Alex")) if (item != null) slots.add(item.getType() + " x" + item.getAmount());
        assertEquals(List.of("COBBLESTONE x512", "COBBLESTONE x128",
                "DIAMOND_PICKAXE x1", "DIAMOND_PICKAXE x1"), slots);
    }
}
