// Stand-in for Bukkit's PluginManager: only called members.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.*;

public class PluginManager {
    private record Handler(Class<?> type, Listener listener, EventPriority priority, boolean ignoreCancelled, EventExecutor executor, Plugin plugin) {}

    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** Every @EventHandler method (public or declared) with one parameter, as Bukkit finds them. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, nothing checks that the plug-in is enabled or that the parameter is an
        // Event type, so any annotated one-parameter method is registered.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            handlers.add(new Handler(m.getParameterTypes()[0], listener, h.priority(), h.ignoreCancelled(), (l, e) -> m.invoke(l, e), plugin));
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        handlers.add(new Handler(event, listener, priority, false, executor, plugin));
    }

    /** By priority, then in order of registration; a handler's exception is logged, as Bukkit does. */
    public void callEvent(Event event) {
        List<Handler> list = new ArrayList<>(handlers);
        list.sort(Comparator.comparing(Handler::priority));
        for (Handler h : list) {
            if (!h.type().isInstance(event) || h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.executor().execute(h.listener(), event);
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), cause);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.enabled) return;
        if (!plugins.contains(plugin)) plugins.add(plugin);
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.enabled = true;
        // An exception from onEnable propagates here with the plug-in already marked enabled,
        // whereas Bukkit's loader catches and logs it.
        plugin.onEnable();
    }

    /** Calls onDisable once, then cancels the plug-in's tasks and drops its handlers. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.enabled) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.enabled = false;
        plugin.onDisable();
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public void disablePlugins() {
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
    }
}
