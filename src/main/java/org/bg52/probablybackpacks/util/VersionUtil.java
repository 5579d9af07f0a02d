package org.bg52.probablybackpacks.util;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Looks up API parts that only some server versions have, so one jar runs on all of them.
 */
public final class VersionUtil {

    private VersionUtil() {}

    public static boolean supportsSmithItemEvent() {
        try {
            Class.forName("org.bukkit.event.inventory.SmithItemEvent");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean hasMaterial(String name) {
        return getMaterial(name) != null;
    }

    /** The server's material of that name, or null when it has none. */
    public static Material getMaterial(String name) {
        if (name == null) return null;
        try {
            return Material.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String getVersionString() {
        return Bukkit.getBukkitVersion();
    }

    /**
     * Sets the item model and the custom model data; a null argument leaves that part alone.
     * setItemModel is looked up by reflection because servers before 1.21.2 lack it.
     */
    public static void setItemModelSafe(ItemMeta meta, String model, Integer cmd) {
        if (meta == null) return;
        if (model != null) {
            try {
                Method m = meta.getClass().getMethod("setItemModel", NamespacedKey.class);
                m.invoke(meta, NamespacedKey.fromString(model));
            } catch (ReflectiveOperationException ignored) {
                // Older server: no item model, the custom model data alone picks the look.
            }
        }
        if (cmd != null) meta.setCustomModelData(cmd);
    }
}
