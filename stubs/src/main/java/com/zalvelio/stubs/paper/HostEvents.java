// Stand-in for the Paper server's plugin manager: plug-in lookup by name, and events dispatched to
// @EventHandler methods by priority, each handler bound to its event's exact class.
package com.zalvelio.stubs.paper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class HostEvents implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventHandler spec) {
    }

    private final PaperHost host;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    HostEvents(PaperHost host) {
        this.host = host;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException(
                "Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler spec = method.getAnnotation(EventHandler.class);
            if (spec == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            // A method with a wrong signature is skipped silently here; Bukkit logs it as an
            // invalid EventHandler method signature before skipping it.
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, parameters[0], spec));
        }
    }

    @Override
    public void callEvent(Event event) {
        // Every event must come from the main thread here. Bukkit instead lets an event built as
        // asynchronous be called from another thread, and refuses that event on the main thread.
        if (!host.scheduler.isMain()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : handlers) {
                if (handler.type() != event.getClass() || handler.spec().priority() != priority
                    || handler.spec().ignoreCancelled() && event instanceof Cancellable cancellable
                        && cancellable.isCancelled()) {
                    continue;
                }
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException failure) {
                    host.log("[ERROR] Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getName(), failure.getCause());
                } catch (IllegalAccessException failure) {
                    throw new IllegalStateException(failure);
                }
            }
        }
    }

    void unregister(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }
}
