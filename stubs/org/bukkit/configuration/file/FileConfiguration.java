package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for the server API's file configuration, not the real one: a tree of sections (maps in
 * file order) whose entries are addressed by paths such as "Red.members".
 */
public abstract class FileConfiguration {
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    protected final Map<String, Object> root = new LinkedHashMap<>();

    public FileConfigurationOptions options() { return options; }

    public abstract void save(File file) throws IOException;

    /** The top-level keys, the only ones DuckTeam asks for. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(root.keySet()); }

    public boolean contains(String path) { return get(path) != null; }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) { return get(path) instanceof Boolean value && value; }

    /** A new list, which the caller may change. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Every element becomes text, while Bukkit's getStringList skips elements that are not
        // strings or primitives.
        if (get(path) instanceof List<?> values) values.forEach(value -> list.add(String.valueOf(value)));
        return list;
    }

    /** Creates the sections on the way; null removes the entry. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = keys(path);
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) section.put(keys[i], new LinkedHashMap<String, Object>());
            section = (Map<String, Object>) section.get(keys[i]);
        }
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    private Object get(String path) {
        Object value = root;
        for (String key : keys(path)) value = value instanceof Map<?, ?> section ? section.get(key) : null;
        return value;
    }

    private String[] keys(String path) { return path.split(Pattern.quote(String.valueOf(options.pathSeparator()))); }
}
