// Stand-in for Bukkit's Inventory: only called members.
package org.bukkit.inventory;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * Stores copies of what is set and hands out its live stacks, so a change to a returned stack
 * sticks. A stack emptied in place (amount 0 or AIR) reads as an empty slot.
 */
public class Inventory {
    /** Stand-in hook: the title given at creation, shown by a view of this inventory. */
    public final String title;
    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] items;
    private final Location location;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    /** Stand-in hook; plug-ins get inventories from Bukkit.createInventory. */
    public Inventory(InventoryHolder holder, InventoryType type, int size, String title, Location location) {
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title != null ? title : type.getDefaultTitle();
        this.location = location;
    }

    public int getSize() { return items.length; }
    public InventoryType getType() { return type; }
    public InventoryHolder getHolder() { return holder; }
    public Location getLocation() { return location; }

    /** The live list: the stand-in's HumanEntity adds and removes itself here. */
    public List<HumanEntity> getViewers() { return viewers; }

    public ItemStack getItem(int index) {
        ItemStack s = items[index];
        return s == null || s.getAmount() <= 0 || s.getType() == Material.AIR ? null : s;
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getAmount() <= 0 || item.getType() == Material.AIR ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    public void clear() { Arrays.fill(items, null); }

    /** A player's inventory takes items only into its 36 storage slots. */
    private int storage() { return type == InventoryType.PLAYER ? 36 : items.length; }

    /** Fills similar stacks first, then empty slots; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack item = add[a];
            int rest = item.getAmount(), max = Math.min(64, item.getMaxStackSize());
            for (int i = 0; i < storage() && rest > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(item) && s.getAmount() < max) {
                    int n = Math.min(rest, max - s.getAmount());
                    s.setAmount(s.getAmount() + n);
                    rest -= n;
                }
            }
            for (int i = 0; i < storage() && rest > 0; i++) {
                if (getItem(i) != null) continue;
                ItemStack s = item.clone();
                s.setAmount(Math.min(rest, max));
                items[i] = s;
                rest -= s.getAmount();
            }
            if (rest > 0) {
                ItemStack s = item.clone();
                s.setAmount(rest);
                left.put(a, s);
            }
        }
        return left;
    }
}
