// Stand-in for Bukkit's ConfigurationSection: only called members.
package org.bukkit.configuration;

import java.util.*;

/** A section of a YAML tree; paths are dotted, as in Bukkit. Maps inside lists stay maps. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    public Object get(String path) { return get(path, null); }

    /**
     * An empty path looks up the key "" in this stub, unlike Bukkit, which returns the section
     * itself.
     */
    public Object get(String path, Object def) {
        ConfigurationSection s = this;
        int i;
        while ((i = path.indexOf('.')) >= 0) {
            Object o = s.map.get(path.substring(0, i));
            if (!(o instanceof ConfigurationSection)) return def;
            s = (ConfigurationSection) o;
            path = path.substring(i + 1);
        }
        Object v = s.map.get(path);
        return v == null ? def : v;
    }

    /** Missing sections on the path are created; a null value removes the key. */
    public void set(String path, Object value) {
        ConfigurationSection s = this;
        int i;
        while ((i = path.indexOf('.')) >= 0) {
            String k = path.substring(0, i);
            Object o = s.map.get(k);
            if (!(o instanceof ConfigurationSection)) {
                if (value == null) return;
                s.map.put(k, o = new ConfigurationSection());
            }
            s = (ConfigurationSection) o;
            path = path.substring(i + 1);
        }
        if (value == null) s.map.remove(path);
        else s.map.put(path, value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection s = new ConfigurationSection();
        set(path, s);
        return s;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isList(String path) { return get(path) instanceof List; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) {
        Object v = get(path);
        return v != null ? v.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /**
     * Every non-null element is added through toString, maps and lists included, unlike Bukkit,
     * which keeps only strings, characters, booleans and numbers.
     */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null) out.add(o.toString());
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /** Deep keys are full dotted paths, each section before its children. */
    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof ConfigurationSection s) s.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2));
        });
        return out;
    }
}
