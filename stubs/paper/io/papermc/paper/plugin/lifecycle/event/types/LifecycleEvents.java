// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;

public final class LifecycleEvents {
    /** Fired by the server once its plugins are enabled, so they can register commands. */
    public static final Type<Registrar<Commands>> COMMANDS = new Type<>();

    /** An event type; its handlers receive events of type E. */
    public static final class Type<E> {
    }

    public interface Registrar<R> {
        R registrar();
    }

    private LifecycleEvents() {
    }
}
