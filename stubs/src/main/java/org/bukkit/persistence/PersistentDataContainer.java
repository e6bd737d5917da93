// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;
import org.jspecify.annotations.Nullable;

/** Plug-in data under namespaced keys. */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value, or null when absent; throws when it is stored as another type. */
    <P, C> @Nullable C get(NamespacedKey key, PersistentDataType<P, C> type);
}
