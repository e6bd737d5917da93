package com.zendalor.platform;

import java.util.Base64;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * Converts a stack to and from a string that survives the trip to a file and
 * back, byte for byte.
 *
 * <p>The string form is Bukkit's own serialisation, carried in Base64 so it is
 * one line of text.
 */
public final class ItemCodec {

    /**
     * Lays a stack out as one line of text.
     *
     * @param stack the stack to lay out
     * @return its encoded form
     */
    public String encode(final ItemStack stack) {
        Objects.requireNonNull(stack, "stack");
        // The Base64 encoder adds no line breaks, so the output stays one line.
        return Base64.getEncoder().encodeToString(stack.serializeAsBytes());
    }

    /**
     * Reads a stack back from {@link #encode(ItemStack)}'s output.
     *
     * @param data the line it was laid out as
     * @return the stack it names, or empty when it names none intact
     */
    public Optional<ItemStack> decode(final String data) {
        Objects.requireNonNull(data, "data");

        // A string that is not Base64, or bytes that no longer form a stack, throw a
        // RuntimeException. Both are read as empty.
        try {
            return Optional.of(ItemStack.deserializeBytes(Base64.getDecoder().decode(data)));
        } catch (final RuntimeException unreadable) {
            // a line that no longer decodes is read as no stack
            return Optional.empty();
        }
    }
}
