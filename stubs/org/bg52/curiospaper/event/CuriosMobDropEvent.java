// Stand-in for the accessory plug-in's API type org.bg52.curiospaper.event.CuriosMobDropEvent: a dying mob is about to drop an item.
package org.bg52.curiospaper.event;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** The item is dropped after the event, with the event's model and custom model data. */
public class CuriosMobDropEvent extends Event {
    private final LivingEntity entity;
    private final String customItemId;
    private final ItemStack item;
    private String itemModel;
    private Integer customModelData;

    public CuriosMobDropEvent(LivingEntity entity, String customItemId, ItemStack item, String itemModel,
            Integer customModelData) {
        this.entity = entity;
        this.customItemId = customItemId;
        this.item = item;
        this.itemModel = itemModel;
        this.customModelData = customModelData;
    }

    public LivingEntity getEntity() { return entity; }
    public String getCustomItemId() { return customItemId; }
    public ItemStack getItem() { return item; }
    public String getItemModel() { return itemModel; }
    public void setItemModel(String itemModel) { this.itemModel = itemModel; }
    public Integer getCustomModelData() { return customModelData; }
    public void setCustomModelData(Integer customModelData) { this.customModelData = customModelData; }
}
