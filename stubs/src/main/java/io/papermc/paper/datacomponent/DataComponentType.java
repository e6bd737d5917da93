// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

/** A kind of item component. */
public interface DataComponentType extends Keyed {

    /** A component that carries a value of type T. */
    interface Valued<T> extends DataComponentType {
    }

    /** A component that is either present or not. */
    interface NonValued extends DataComponentType {
    }
}
