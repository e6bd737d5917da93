// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.persistence;

/**
 * How a value of type C is kept as a primitive of type P.
 *
 * @param <P> the stored primitive
 * @param <C> the value callers see
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new PrimitiveType<>(String.class);

    Class<P> getPrimitiveType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);
}
