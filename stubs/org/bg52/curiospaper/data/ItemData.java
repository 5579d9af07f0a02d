// Stand-in for the accessory plug-in's API type org.bg52.curiospaper.data.ItemData.
package org.bg52.curiospaper.data;

import java.util.ArrayList;
import java.util.List;

/** A registered item; CuriosPaperAPI.createItemStack builds its stacks from these fields. */
public class ItemData {
    private final String itemId;
    private String displayName;
    private String material;
    private String itemModel;
    private Integer customModelData;
    private List<String> lore;
    private String slotType;
    private List<RecipeData> recipes = new ArrayList<>();

    public ItemData(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() { return itemId; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getMaterial() { return material; }
    public void setMaterial(String material) { this.material = material; }
    public String getItemModel() { return itemModel; }
    public void setItemModel(String itemModel) { this.itemModel = itemModel; }
    public Integer getCustomModelData() { return customModelData; }
    public void setCustomModelData(Integer customModelData) { this.customModelData = customModelData; }
    public List<String> getLore() { return lore; }
    public void setLore(List<String> lore) { this.lore = lore; }
    public void setSlotType(String slotType) { this.slotType = slotType; }
    public List<RecipeData> getRecipes() { return recipes; }

    /** Copied, so registerItemRecipe can add to a list set from Collections.emptyList(). */
    public void setRecipes(List<RecipeData> recipes) { this.recipes = new ArrayList<>(recipes); }
}
