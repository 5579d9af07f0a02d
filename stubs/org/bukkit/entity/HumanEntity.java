// Stand-in for Bukkit's HumanEntity: only called members.
package org.bukkit.entity;

import java.util.*;

import org.bukkit.*;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    /** The default view: the player's own inventory under a 2x2 crafting grid. */
    private final InventoryView home = new InventoryView(new CraftingInventory(this, InventoryType.CRAFTING, null, null), inventory, this, "Crafting");
    private InventoryView view = home;
    private ItemStack cursor;

    protected HumanEntity(String name, UUID uuid) { super(name, EntityType.PLAYER, uuid); }

    @Override
    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return view; }

    /** The live cursor stack, or an AIR stack when empty. */
    public ItemStack getItemOnCursor() {
        return cursor == null || cursor.getAmount() <= 0 || cursor.getType() == Material.AIR ? new ItemStack(Material.AIR) : cursor;
    }

    public void setItemOnCursor(ItemStack item) { cursor = item == null ? null : item.clone(); }

    public InventoryView openInventory(Inventory inv) { return openInventory(new InventoryView(inv, inventory, this, inv.title)); }

    /** Closes the open view first; a cancelled InventoryOpenEvent keeps the default view and gives null. */
    public InventoryView openInventory(InventoryView next) {
        closeInventory();
        InventoryOpenEvent event = new InventoryOpenEvent(next);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        next.getTopInventory().getViewers().add(this);
        view = next;
        return next;
    }

    public InventoryView openWorkbench(Location loc, boolean force) { return openInventory(new CraftingInventory(null, InventoryType.WORKBENCH, null, loc)); }
    public InventoryView openAnvil(Location loc, boolean force) { return openInventory(new Inventory(null, InventoryType.ANVIL, 3, null, loc)); }
    public InventoryView openSmithingTable(Location loc, boolean force) { return openInventory(new SmithingInventory(null, null, loc)); }

    /**
     * Fires InventoryCloseEvent, then returns to the default view. As in the game, the cursor and
     * what lies in a workbench, anvil or smithing table go back to the inventory, or drop.
     */
    public void closeInventory() {
        InventoryView old = view;
        if (old == home) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(old));
        Inventory top = old.getTopInventory();
        top.getViewers().remove(this);
        if (view == old) view = home;
        List<ItemStack> back = new ArrayList<>();
        back.add(getItemOnCursor());
        cursor = null;
        InventoryType t = top.getType();
        if (t == InventoryType.WORKBENCH || t == InventoryType.ANVIL || t == InventoryType.SMITHING) {
            for (int i = 0; i < top.getSize(); i++) {
                if (old.getSlotType(i) != InventoryType.SlotType.RESULT && top.getItem(i) != null) back.add(top.getItem(i));
                top.setItem(i, null);
            }
        }
        for (ItemStack s : back) {
            if (s.getType() == Material.AIR) continue;
            for (ItemStack left : inventory.addItem(s).values()) getWorld().dropItem(getLocation(), left);
        }
    }
}
