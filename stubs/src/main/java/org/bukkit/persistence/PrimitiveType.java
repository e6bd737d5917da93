// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.persistence;

import java.util.Objects;

/** A primitive kept as itself. */
record PrimitiveType<T>(Class<T> type) implements PersistentDataType<T, T> {

    @Override
    public Class<T> getPrimitiveType() {
        return type;
    }

    @Override
    public T toPrimitive(T complex) {
        return Objects.requireNonNull(complex, "value");
    }

    @Override
    public T fromPrimitive(T primitive) {
        return primitive;
    }
}
