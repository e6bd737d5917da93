// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.registry;

import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockType;

/**
 * Names a registry whose entries are of type T.
 *
 * @param registry the registry's own key
 */
public record RegistryKey<T>(NamespacedKey registry) {

    public static final RegistryKey<BlockType> BLOCK = new RegistryKey<>(NamespacedKey.minecraft("block"));
}
