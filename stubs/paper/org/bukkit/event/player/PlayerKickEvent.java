// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit.event.player;

/** Only the cause is used: a kick in the stand-in goes straight to the quit event. */
public final class PlayerKickEvent {
    public enum Cause { PLUGIN }

    private PlayerKickEvent() {
    }
}
