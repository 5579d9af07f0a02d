// Stand-in for Bukkit's ItemMeta: only called members.
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.*;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A concrete, java.io.Serializable class with its own fields, whereas Bukkit's ItemMeta is a
 * ConfigurationSerializable interface whose instances come from the item factory.
 */
public class ItemMeta implements Serializable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private String itemModel;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }

    public boolean hasLore() { return lore != null; }
    /** A copy, or null when there is none. */
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    /** Null or an empty list removes the lore. */
    public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }

    public boolean hasCustomModelData() { return customModelData != null; }
    public int getCustomModelData() { return customModelData; }
    public void setCustomModelData(Integer data) { customModelData = data; }

    public boolean hasItemModel() { return itemModel != null; }
    public NamespacedKey getItemModel() { return itemModel == null ? null : NamespacedKey.fromString(itemModel); }
    public void setItemModel(NamespacedKey key) { itemModel = key == null ? null : key.toString(); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        ItemMeta m = new ItemMeta();
        m.displayName = displayName;
        m.setLore(lore);
        m.customModelData = customModelData;
        m.itemModel = itemModel;
        data.copyTo(m.data);
        return m;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && Objects.equals(itemModel, m.itemModel) && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, customModelData, itemModel, data); }
}
