// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
    LOWEST, NORMAL, HIGHEST
}
