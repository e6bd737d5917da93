// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jspecify.annotations.Nullable;

/** The meta every stand-in stack carries: name, lore and plug-in data, all kept for real. */
final class StackMeta implements ItemMeta {

    private @Nullable Component displayName;
    private @Nullable List<Component> lore;
    private DataContainer data = new DataContainer();

    @Override
    public @Nullable Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(@Nullable Component name) {
        this.displayName = name;
    }

    @Override
    public @Nullable List<Component> lore() {
        return lore;
    }

    @Override
    public void lore(@Nullable List<? extends Component> lines) {
        this.lore = lines == null ? null : List.copyOf(lines);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** The stored primitives by key, for writing the stack out. */
    Map<NamespacedKey, Object> primitives() {
        return data.values;
    }

    boolean isEmpty() {
        return displayName == null && lore == null && data.values.isEmpty();
    }

    @Override
    public StackMeta clone() {
        StackMeta copy = new StackMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        copy.data = new DataContainer();
        copy.data.values.putAll(data.values);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StackMeta that && Objects.equals(displayName, that.displayName)
                && Objects.equals(lore, that.lore) && data.values.equals(that.data.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data.values);
    }

    /** Plug-in data as strings, in insertion order. */
    static final class DataContainer implements PersistentDataContainer {

        final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // The value is kept as the Java object toPrimitive returns, not turned into an NBT tag
            // as in Paper.
            values.put(Objects.requireNonNull(key, "key"), type.toPrimitive(Objects.requireNonNull(value, "value")));
        }

        @Override
        public <P, C> @Nullable C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object stored = values.get(key);
            if (stored == null) {
                return null;
            }
            if (!type.getPrimitiveType().isInstance(stored)) {
                throw new IllegalArgumentException(key + " holds a " + stored.getClass().getSimpleName()
                        + ", not a " + type.getPrimitiveType().getSimpleName());
            }
            return type.fromPrimitive(type.getPrimitiveType().cast(stored));
        }
    }
}
