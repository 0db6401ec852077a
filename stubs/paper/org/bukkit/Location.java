// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit;

public record Location(double x, double y, double z) {
    @Override
    public Location clone() {
        return new Location(x, y, z);
    }
}
