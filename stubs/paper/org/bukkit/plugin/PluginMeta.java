// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit.plugin;

/** What a plugin.yml says: the plugin's name and main class. */
public final class PluginMeta {
    private final String name;
    private final String mainClass;

    public PluginMeta(String name, String mainClass) {
        this.name = name;
        this.mainClass = mainClass;
    }

    public String getName() {
        return name;
    }

    public String getMainClass() {
        return mainClass;
    }
}
