// Stand-in for the accessory plug-in's API type org.bg52.curiospaper.event.CuriosModelEquipEvent: the model of a worn item is about to be shown.
package org.bg52.curiospaper.event;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class CuriosModelEquipEvent extends Event {
    private final ItemStack curiosityStack;
    private String itemModel;
    private Integer customModelData;

    public CuriosModelEquipEvent(ItemStack curiosityStack, String itemModel, Integer customModelData) {
        this.curiosityStack = curiosityStack;
        this.itemModel = itemModel;
        this.customModelData = customModelData;
    }

    public ItemStack getCuriosityStack() { return curiosityStack; }
    public String getItemModel() { return itemModel; }
    public void setItemModel(String itemModel) { this.itemModel = itemModel; }
    public Integer getCustomModelData() { return customModelData; }
    public void setCustomModelData(Integer customModelData) { this.customModelData = customModelData; }
}
