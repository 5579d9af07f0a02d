// Stand-in for the accessory plug-in's API type org.bg52.curiospaper.data.MobDropData.
package org.bg52.curiospaper.data;

/** A drop of an item by a mob type; chance is 0..1, the amount lies in min..max. */
public class MobDropData {
    private final String entityType;
    private final double chance;
    private final int minAmount;
    private final int maxAmount;
    private boolean modelEnabled;
    private String modelItem;
    private String modelItemModel;
    private Integer modelCustomModelData;

    public MobDropData(String entityType, double chance, int minAmount, int maxAmount) {
        this.entityType = entityType;
        this.chance = chance;
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
    }

    public String getEntityType() { return entityType; }
    public double getChance() { return chance; }
    public int getMinAmount() { return minAmount; }
    public int getMaxAmount() { return maxAmount; }

    public boolean isModelEnabled() { return modelEnabled; }
    public void setModelEnabled(boolean modelEnabled) { this.modelEnabled = modelEnabled; }
    public String getModelItem() { return modelItem; }
    public void setModelItem(String modelItem) { this.modelItem = modelItem; }
    public String getModelItemModel() { return modelItemModel; }
    public void setModelItemModel(String modelItemModel) { this.modelItemModel = modelItemModel; }
    public Integer getModelCustomModelData() { return modelCustomModelData; }
    public void setModelCustomModelData(Integer cmd) { this.modelCustomModelData = cmd; }
}
