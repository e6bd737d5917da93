// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.persistence;

/** Something that carries plug-in data. */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
