// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the plug-in manager and event bus.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

/** Keeps the loaded plug-ins and runs events through the handler lists by priority. */
final class EventBus implements PluginManager {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Logger log;
    private final MainThread main;

    EventBus(Logger log, MainThread main) {
        this.log = log;
        this.main = main;
    }

    synchronized void add(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    synchronized Collection<Plugin> plugins() {
        return java.util.List.copyOf(plugins.values());
    }

    @Override
    public synchronized boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name.toLowerCase(Locale.ROOT));
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Objects.requireNonNull(listener, "listener");
        Objects.requireNonNull(plugin, "plugin");
        // Throws IllegalStateException here, where Bukkit throws its own
        // IllegalPluginAccessException for a listener registered by a plug-in that is not enabled.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException(plugin.getName() + " registers a listener while not enabled");
        }
        for (Method method : handlerMethods(listener.getClass())) {
            EventHandler marker = method.getAnnotation(EventHandler.class);
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!type.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception cause ? cause : new RuntimeException(e.getCause());
                }
            };
            handlerListOf(type).register(
                    new RegisteredListener(listener, executor, marker.priority(), plugin, marker.ignoreCancelled()));
        }
    }

    /** The public and declared @EventHandler methods taking one event, over the class and its parents. */
    private static Collection<Method> handlerMethods(Class<?> type) {
        Map<String, Method> found = new LinkedHashMap<>();
        for (Class<?> at = type; at != null && at != Object.class; at = at.getSuperclass()) {
            for (Method method : at.getDeclaredMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && !method.isBridge() && !method.isSynthetic()
                        && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    found.putIfAbsent(method.getName() + method.getParameterTypes()[0].getName(), method);
                }
            }
        }
        return found.values();
    }

    /** The list of the class (or nearest parent) that declares a static getHandlerList. */
    private static HandlerList handlerListOf(Class<?> type) {
        for (Class<?> at = type; at != null && Event.class.isAssignableFrom(at); at = at.getSuperclass()) {
            try {
                Method getter = at.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(getter.getModifiers())) {
                    getter.setAccessible(true);
                    return (HandlerList) getter.invoke(null);
                }
            } catch (NoSuchMethodException next) {
                // look at the parent
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read the handler list of " + at.getName(), e);
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no static getHandlerList");
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && main.isMainThread()) {
            throw new IllegalStateException(event.getClass().getSimpleName() + " cannot fire on the main thread");
        }
        // The check for firing off the main thread only applies while the main thread is alive, so
        // before start or after halt a synchronous event fires from any thread. Paper enforces
        // this without exception.
        if (!event.isAsynchronous() && !main.isMainThread() && main.isRunning()) {
            throw new IllegalStateException(event.getClass().getSimpleName() + " must fire on the main thread");
        }
        for (RegisteredListener handler : event.getHandlers().getRegisteredListeners()) {
            if (!handler.getPlugin().isEnabled()) {
                continue;
            }
            try {
                handler.callEvent(event);
            } catch (Throwable e) {
                log.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.getPlugin().getName(), e);
            }
        }
    }
}
