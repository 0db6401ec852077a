// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class LifecycleEventManager {
    private final Map<LifecycleEvents.Type<?>, List<Consumer<?>>> handlers = new ConcurrentHashMap<>();

    public <E> void registerEventHandler(LifecycleEvents.Type<E> type, Consumer<E> handler) {
        handlers.computeIfAbsent(type, t -> new ArrayList<>()).add(handler);
    }

    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEvents.Type<E> type, E event) {
        for (Consumer<?> handler : handlers.getOrDefault(type, List.of())) {
            ((Consumer<E>) handler).accept(event);
        }
    }
}
