// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_OTHER }

    private volatile Result result = Result.ALLOWED;
    private volatile Component kickMessage = Component.empty();

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return kickMessage;
    }
}
