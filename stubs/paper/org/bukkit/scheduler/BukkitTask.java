// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
