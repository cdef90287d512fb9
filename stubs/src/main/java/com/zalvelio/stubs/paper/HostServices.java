// Stand-in for the Paper server's services manager: providers by service type and priority.
package com.zalvelio.stubs.paper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class HostServices implements ServicesManager {
    private record Provider(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final List<Provider> providers = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit's services manager, registering fires no ServiceRegisterEvent here, and
        // unregisterAll fires no ServiceUnregisterEvent.
        providers.add(new Provider(service, provider, plugin, priority));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        providers.removeIf(provider -> provider.plugin() == plugin);
    }

    @Override
    public <T> T load(Class<T> service) {
        Provider best = null;
        for (Provider provider : providers) {
            if (provider.service() == service
                && (best == null || provider.priority().compareTo(best.priority()) > 0)) {
                best = provider;
            }
        }
        return best == null ? null : service.cast(best.provider());
    }
}
