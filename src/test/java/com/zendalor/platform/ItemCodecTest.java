/*
 * Checks that ItemCodec turns a stack into one non-blank line with no newline and decodes it back
 * to an equal stack. Text that does not hold an encoded stack decodes to an empty Optional rather
 * than throwing.
 */
package com.zendalor.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ItemCodecTest {

    private final ItemCodec codec = new ItemCodec();

    @Test
    void aStackComesBackWholeFromOneLineOfText() {
        // The sword carries a display name and two lore lines, so an equal stack after decoding
        // shows its item metadata survived.
        ItemStack sword = new ItemStack(Material.IRON_SWORD, 1);
        ItemMeta meta = sword.getItemMeta();
        meta.displayName(Component.text("Exhibit A"));
        meta.lore(List.of(Component.text("taken from the scene"), Component.text("second line")));
        sword.setItemMeta(meta);

        // The second case is 64 diamonds, a full stack with no metadata.
        for (ItemStack stack : List.of(sword, new ItemStack(Material.DIAMOND, 64))) {
            String line = codec.encode(stack);
            assertFalse(line.contains("\n") || line.isBlank(), line);
            assertEquals(Optional.of(stack), codec.decode(line));
        }
    }

    @Test
    void aLineThatNamesNoStackDecodesToNothing() {
        // The three failures are text that is not Base64, valid Base64 of bytes that are not a
        // stack, and the first half of a real encoding.
        assertTrue(codec.decode("not base64 at all!").isEmpty());
        assertTrue(codec.decode(Base64.getEncoder().encodeToString("hello".getBytes(StandardCharsets.UTF_8))).isEmpty());
        String whole = codec.encode(new ItemStack(Material.DIAMOND, 3));
        assertTrue(codec.decode(whole.substring(0, whole.length() / 2)).isEmpty());
    }
}
