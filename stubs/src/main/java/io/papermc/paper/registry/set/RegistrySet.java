// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.registry.set;

import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Makes sets of registry entries. */
public final class RegistrySet {

    private RegistrySet() {
    }

    /** A set naming each of the values by its key. */
    public static <T extends Keyed> RegistryKeySet<T> keySetFromValues(RegistryKey<T> registry, Iterable<? extends T> values) {
        List<NamespacedKey> keys = new ArrayList<>();
        for (T value : values) {
            keys.add(value.getKey());
        }
        return new RegistryKeySet<>(registry, keys);
    }
}
