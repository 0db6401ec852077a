// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    private final Map<String, Plugin> plugins;
    private final Consumer<String> log;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Map<String, Plugin> plugins, Consumer<String> log) {
        this.plugins = plugins;
        this.log = log;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * The plugin argument is ignored here, whereas Paper ties each handler to its plugin and
     * refuses plugins that are not enabled; only public methods are scanned, while Paper also
     * picks up non-public handlers declared in the listener class.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, annotation));
            }
        }
    }

    /** Runs the handlers for the event in priority order, LOWEST first. */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.annotation().priority()));
        for (Handler handler : matching) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                log.accept("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.listener().getClass().getSimpleName() + ": " + cause);
            }
        }
    }
}
