// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit;

import java.util.Objects;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/** A {@code namespace:key} name. */
public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";

    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /**
     * Unlike Bukkit, whose constructor also rejects a combined namespace:key of 256 characters or
     * more, this stub checks only the two patterns.
     */
    public NamespacedKey(String namespace, String key) {
        if (!NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("invalid namespace: " + namespace);
        }
        if (!KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Reads {@code namespace:key} or a bare {@code key} (taken as minecraft's); null when malformed. */
    public static @Nullable NamespacedKey fromString(String text) {
        Objects.requireNonNull(text, "text");
        // An empty string gives null here, where Bukkit throws IllegalArgumentException.
        if (text.isEmpty()) {
            return null;
        }
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? MINECRAFT : text.substring(0, colon);
        String key = colon < 0 ? text : text.substring(colon + 1);
        if (namespace.isEmpty()) {
            namespace = MINECRAFT;
        }
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ':' + key;
    }
}
