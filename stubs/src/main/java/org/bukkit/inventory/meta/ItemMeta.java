// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataHolder;
import org.jspecify.annotations.Nullable;

/** A stack's custom name, lore and plug-in data. */
public interface ItemMeta extends PersistentDataHolder, Cloneable {

    @Nullable Component displayName();

    /** Sets the custom name; null removes it. */
    void displayName(@Nullable Component name);

    @Nullable List<Component> lore();

    /** Sets the lore lines; null removes them. */
    void lore(@Nullable List<? extends Component> lines);

    ItemMeta clone();
}
