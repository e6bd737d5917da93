// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the services plug-ins offer each other.
package standin.server;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.jspecify.annotations.Nullable;

/** Registrations by service class; the highest priority wins, the earliest among equals. */
final class Services implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> registrations = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        registrations.removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.stream()
                .filter(registration -> registration.getService() == service)
                .max(Comparator.comparing((RegisteredServiceProvider<?> registration) -> registration.getPriority())
                        .thenComparing(registration -> -registrations.indexOf(registration)))
                .orElse(null);
    }
}
