// Stand-in for Bukkit's PersistentDataContainer: only called members.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Values keyed by "namespace:key"; a value of another type reads as absent. */
public class PersistentDataContainer implements Serializable {
    private final Map<String, Object> values = new HashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key.toString(), value); }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key.toString()));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key.toString());
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    public void remove(NamespacedKey key) { values.remove(key.toString()); }

    /** Stand-in hook: ItemMeta.clone copies the values this way. */
    public void copyTo(PersistentDataContainer other) { other.values.putAll(values); }

    @Override
    public boolean equals(Object o) { return o instanceof PersistentDataContainer c && values.equals(c.values); }
    @Override
    public int hashCode() { return values.hashCode(); }
}
