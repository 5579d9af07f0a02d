// Stand-in for the accessory plug-in's API type org.bg52.curiospaper.data.RecipeData.
package org.bg52.curiospaper.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class RecipeData {
    public enum RecipeType { SHAPED, SHAPELESS, SMITHING }

    private final RecipeType type;
    private String[] shape;
    private final Map<Character, String> ingredients = new LinkedHashMap<>();
    private String baseItem;
    private String additionItem;
    private String templateItem;

    public RecipeData(RecipeType type) {
        this.type = type;
    }

    public RecipeType getType() { return type; }
    public String[] getShape() { return shape; }
    public void setShape(String[] shape) { this.shape = shape; }
    public Map<Character, String> getIngredients() { return ingredients; }
    public void addIngredient(char key, String item) { ingredients.put(key, item); }
    public String getBaseItem() { return baseItem; }
    public void setBaseItem(String baseItem) { this.baseItem = baseItem; }
    public String getAdditionItem() { return additionItem; }
    public void setAdditionItem(String additionItem) { this.additionItem = additionItem; }
    public String getTemplateItem() { return templateItem; }
    public void setTemplateItem(String templateItem) { this.templateItem = templateItem; }
}
