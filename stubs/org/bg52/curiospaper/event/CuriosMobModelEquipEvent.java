// Stand-in for the accessory plug-in's API type org.bg52.curiospaper.event.CuriosMobModelEquipEvent: a mob that will drop an item is about to wear its model.
package org.bg52.curiospaper.event;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class CuriosMobModelEquipEvent extends Event {
    private final LivingEntity entity;
    private final String itemId;
    private String itemModel;
    private Integer customModelData;

    public CuriosMobModelEquipEvent(LivingEntity entity, String itemId, String itemModel, Integer customModelData) {
        this.entity = entity;
        this.itemId = itemId;
        this.itemModel = itemModel;
        this.customModelData = customModelData;
    }

    public LivingEntity getEntity() { return entity; }
    public String getItemId() { return itemId; }
    public String getItemModel() { return itemModel; }
    public void setItemModel(String itemModel) { this.itemModel = itemModel; }
    public Integer getCustomModelData() { return customModelData; }
    public void setCustomModelData(Integer customModelData) { this.customModelData = customModelData; }
}
