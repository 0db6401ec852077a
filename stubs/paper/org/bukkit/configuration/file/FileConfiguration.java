// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

/** A parsed YAML file; paths are dotted ("discord.webhook_url"). */
public class FileConfiguration {
    private final Map<?, ?> root;

    public FileConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> value ? value : def;
    }
}
