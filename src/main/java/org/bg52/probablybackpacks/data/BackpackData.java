/*
 * Holds one backpack's saved state: its contents and upgrades as Base64 strings of serialized
 * ItemStack arrays, plus type, colour and jukebox disc. Each array is decoded lazily into a cache
 * on first use, and writers re-encode right after changing it. Setters raise the dirty flag so a
 * saver can see that something changed, while itemsDirty is raised only by markDirty. Upgrade
 * checks decode the upgrades once and keep a cached yes or no until the upgrades are replaced. The
 * static amount key is shared by every instance and lets stacks above 64 survive encoding and
 * decoding.
 */
package org.bg52.probablybackpacks.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class BackpackData {

    private final UUID uuid;
    /**
     * Empty string means no slots: fromBase64 turns it into a zero-length array.
     */
    private String itemsBase64;
    private String upgradesBase64;
    private String type;
    private String color;
    private String jukeboxDisc;

    /**
     * Null means not decoded yet; resize and addItem decode itemsBase64 into it on first use and
     * then change it in place.
     */
    private ItemStack[] cachedItems;
    private ItemStack[] cachedUpgrades;

    // Upgrade cache flags
    private Boolean hasMagnet = null;
    /**
     * Null means not computed yet; each flag is filled on first query and cleared by
     * invalidateUpgradeCache whenever the upgrades change.
     */
    private Boolean hasFeeding = null;
    private Boolean hasPickup = null;
    private Boolean hasCrafting = null;

    /**
     * Only markDirty sets this; it is cleared whenever itemsBase64 is rewritten or replaced, while
     * dirty covers a change to any stored field.
     */
    private boolean itemsDirty = false;
    private boolean dirty = false;

    /**
     * Static, so one key serves every backpack; while it is null, amounts above 64 are written as
     * 64 and nothing is restored on read.
     */
    private static NamespacedKey amountKey;

    /**
     * What fromBase64 gives for data it can't read: no slots. Writers check for it and keep the
     * stored string, so the contents are not replaced.
     */
    public static final ItemStack[] UNREADABLE = new ItemStack[0];

    public BackpackData(UUID uuid) {
        this(uuid, "leather_backpack", null);
    }

    public BackpackData(UUID uuid, String type) {
        this(uuid, type, null);
    }

    /**
     * A new backpack starts dirty so it is saved even before anything is put in it.
     */
    public BackpackData(UUID uuid, String type, String color) {
        this.uuid = uuid;
        this.itemsBase64 = "";
        this.upgradesBase64 = "";
        this.type = type;
        this.color = color;
        this.jukeboxDisc = null;
        this.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
        this.dirty = true;
    }

    public String getJukeboxDisc() {
        return jukeboxDisc;
    }

    public void setJukeboxDisc(String jukeboxDisc) {
        this.jukeboxDisc = jukeboxDisc;
        this.dirty = true;
    }

    public String getItemsBase64() {
        return itemsBase64;
    }

    public void setItemsBase64(String itemsBase64) {
        this.itemsBase64 = itemsBase64;
        // The decoded cache is dropped so the next read decodes the new string, and itemsDirty is
        // cleared because the cache it described is gone.
        this.cachedItems = null;
        this.itemsDirty = false;
        this.dirty = true;
    }

    public String getUpgradesBase64() {
        return upgradesBase64;
    }

    public void setUpgradesBase64(String upgradesBase64) {
        this.upgradesBase64 = upgradesBase64;
        this.cachedUpgrades = null;
        invalidateUpgradeCache();
        this.dirty = true;
    }

    public ItemStack[] getUpgradesAsItems() {
        if (cachedUpgrades == null)
            cachedUpgrades = fromBase64(upgradesBase64);
        return cachedUpgrades;
    }

    public void setUpgradesFromItems(ItemStack[] items) {
        this.upgradesBase64 = toBase64(items);
        // The caller's array becomes the cache, and the cached upgrade flags are reset so the next
        // check rescans it.
        this.cachedUpgrades = items;
        invalidateUpgradeCache();
        this.dirty = true;
    }

    private void invalidateUpgradeCache() {
        hasMagnet = null;
        hasFeeding = null;
        hasPickup = null;
        hasCrafting = null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        this.dirty = true;
    }

    public boolean hasMagnetUpgrade(CuriosPaperAPI api) {
        if (hasMagnet == null) {
            // Computed on the first call and reused until setUpgradesBase64 or
            // setUpgradesFromItems resets it.
            hasMagnet = checkUpgrade(api, "magnet_upgrade");
        }
        return hasMagnet;
    }

    public boolean hasFeedingUpgrade(CuriosPaperAPI api) {
        if (hasFeeding == null) {
            hasFeeding = checkUpgrade(api, "feeding_upgrade");
        }
        return hasFeeding;
    }

    public boolean hasCraftingUpgrade(CuriosPaperAPI api) {
        if (hasCrafting == null) {
            hasCrafting = checkUpgrade(api, "crafting_station");
        }
        return hasCrafting;
    }

    public boolean hasPickupUpgrade(CuriosPaperAPI api) {
        if (hasPickup == null) {
            // A magnet also counts as pickup, so this is true when either upgrade is installed.
            hasPickup = checkUpgrade(api, "pickup_upgrade") || checkUpgrade(api, "magnet_upgrade");
        }
        return hasPickup;
    }

    /**
     * Matches upgradeId against the CuriosPaper item id string stored in each upgrade stack's PDC;
     * empty slots and stacks without meta are skipped.
     */
    private boolean checkUpgrade(CuriosPaperAPI api, String upgradeId) {
        // Retrieve current upgrades
        ItemStack[] upgrades = getUpgradesAsItems();
        if (upgrades == null)
            return false;

        // Check for upgrade
        for (ItemStack item : upgrades) {
            if (item == null || !item.hasItemMeta())
                continue;
            String id = item.getItemMeta().getPersistentDataContainer()
                    .get(api.getItemIdKey(), PersistentDataType.STRING);
            if (upgradeId.equals(id))
                return true;
        }
        return false;
    }

    public java.util.Map<Integer, ItemStack> addItem(ItemStack item) {
        // item must be non-null here, because its material is read before the two-argument
        // overload gets to its null check.
        return addItem(item, item.getType().getMaxStackSize());
    }

    /**
     * Grows the internal inventory array to the new size, preserving existing items.
     * Does nothing if the current size is already at least the new size.
     */
    public void resize(int newSize) {
        if (cachedItems == null)
            cachedItems = fromBase64(itemsBase64);

        // Only expand, never shrink, and keep contents that can't be read as they are stored
        if (cachedItems.length >= newSize || cachedItems == UNREADABLE)
            return;

        // Example: 27 cached slots resized to 54 gives 27 copied stacks followed by 27 empty
        // slots.
        ItemStack[] newItems = new ItemStack[newSize];

        // An empty stored string decodes to a fresh zero-length array, not UNREADABLE, so a new
        // backpack still grows here.
        System.arraycopy(cachedItems, 0, newItems, 0, cachedItems.length);

        cachedItems = newItems;
        // Re-encoded at once so the stored string matches the enlarged cache.
        itemsBase64 = toBase64(newItems);
        itemsDirty = false;
        dirty = true;
    }

    /**
     * Tops up similar stacks to maxStackSize first, then fills empty slots, and returns what did
     * not fit under key 0. Example: max 64, a slot holds 60 stone, adding 10 raises it to 64 and
     * puts the other 6 in the first empty slot.
     */
    public java.util.Map<Integer, ItemStack> addItem(ItemStack item, int maxStackSize) {
        if (item == null)
            return new java.util.HashMap<>();

        if (cachedItems == null)
            cachedItems = fromBase64(itemsBase64);
        // Stored contents that can't be read are kept, and the whole item is left over.
        if (cachedItems == UNREADABLE)
            return new java.util.HashMap<>(java.util.Map.of(0, item.clone()));

        // items is the cache itself, so every change below edits the cached contents directly.
        ItemStack[] items = cachedItems;
        ItemStack remaining = item.clone();

        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].isSimilar(remaining)) {
                int current = items[i].getAmount();
                int space = maxStackSize - current;
                if (space > 0) {
                    int toAdd = Math.min(space, remaining.getAmount());
                    items[i].setAmount(current + toAdd);
                    remaining.setAmount(remaining.getAmount() - toAdd);
                    if (remaining.getAmount() <= 0)
                        break;
                }
            }
        }

        if (remaining.getAmount() > 0) {
            for (int i = 0; i < items.length; i++) {
                // Slots holding AIR count as empty, just like null slots.
                if (items[i] == null || items[i].getType() == Material.AIR) {
                    if (remaining.getAmount() <= maxStackSize) {
                        items[i] = remaining.clone();
                        remaining.setAmount(0);
                        break;
                    } else {
                        // A large remainder is split across empty slots: 150 with a max of 64
                        // becomes 64, 64 and 22 in three slots.
                        ItemStack copy = remaining.clone();
                        copy.setAmount(maxStackSize);
                        items[i] = copy;
                        remaining.setAmount(remaining.getAmount() - maxStackSize);
                    }
                }
            }
        }

        // The string is rewritten after every add, even a partial one, so string and cache agree.
        itemsBase64 = toBase64(items);
        itemsDirty = false;
        dirty = true;

        java.util.Map<Integer, ItemStack> leftovers = new java.util.HashMap<>();
        if (remaining.getAmount() > 0)
            leftovers.put(0, remaining);
        return leftovers;
    }

    public void markDirty() {
        this.itemsDirty = true;
    }

    public boolean isItemsDirty() {
        return itemsDirty;
    }

    public static void setAmountKey(NamespacedKey key) {
        amountKey = key;
    }

    /**
     * Writes the slot count, then each slot in order, with null slots written as null. On any
     * exception it prints the trace and returns "", which fromBase64 reads back as no slots.
     */
    public static String toBase64(ItemStack[] items) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);

            dataOutput.writeInt(items.length);

            for (ItemStack item : items) {
                // Stacks above 64 are stored as 64 with the real amount kept in the PDC
                if (item != null && item.getType() != Material.AIR && item.getAmount() > 64) {
                    ItemStack clone = item.clone();
                    clone.setAmount(64);
                    if (amountKey != null) {
                        ItemMeta meta = clone.getItemMeta();
                        meta.getPersistentDataContainer().set(amountKey, PersistentDataType.INTEGER, item.getAmount());
                        clone.setItemMeta(meta);
                    }
                    dataOutput.writeObject(clone);
                } else {
                    dataOutput.writeObject(item);
                }
            }

            dataOutput.close();
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static ItemStack[] fromBase64(String data) {
        if (data == null || data.isEmpty())
            return new ItemStack[0];

        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);

            int size = dataInput.readInt();
            ItemStack[] items = new ItemStack[size];

            for (int i = 0; i < size; i++) {
                ItemStack item = (ItemStack) dataInput.readObject();
                // Reverses toBase64: the amount saved in the PDC replaces the written 64, and the
                // tag is removed so it does not stay on the live item.
                if (item != null && amountKey != null && item.hasItemMeta()) {
                    PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
                    if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                        int realAmount = pdc.get(amountKey, PersistentDataType.INTEGER);
                        item.setAmount(realAmount);
                        ItemMeta meta = item.getItemMeta();
                        meta.getPersistentDataContainer().remove(amountKey);
                        if (meta.hasLore()) {
                            List<String> lore = meta.getLore();
                            // Lore lines that start with the formatted "Amount:" prefix are
                            // dropped, and only if at least one was removed is the lore written
                            // back.
                            if (lore.removeIf(l -> l.startsWith("\u00A7eAmount:"))) {
                                if (lore.isEmpty())
                                    meta.setLore(null);
                                else
                                    meta.setLore(lore);
                            }
                        }
                        item.setItemMeta(meta);
                    }
                }
                items[i] = item;
            }

            dataInput.close();
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            // Unreadable data gives UNREADABLE, an empty array, never null.
            return UNREADABLE;
        }
    }
}
