// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.registry.set;

import io.papermc.paper.registry.RegistryKey;

import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Entries of one registry, named by their keys.
 *
 * @param registryKey the registry they belong to
 * @param keys        their keys, in order, without repeats
 */
public record RegistryKeySet<T extends Keyed>(RegistryKey<T> registryKey, List<NamespacedKey> keys) {

    public RegistryKeySet {
        keys = List.copyOf(new java.util.LinkedHashSet<>(keys));
    }
}
