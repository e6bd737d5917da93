// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.inventory;

import io.papermc.paper.block.BlockPredicate;
import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemAdventurePredicate;
import io.papermc.paper.datacomponent.item.TooltipDisplay;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.set.RegistryKeySet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.jspecify.annotations.Nullable;

/** A stack of items: material, amount, meta and item components. */
public class ItemStack implements Cloneable {

    private static final int MAGIC = 0x5A4C4953;

    private Material type;
    private int amount;
    private @Nullable StackMeta meta;
    /**
     * Components are kept apart from the meta here, whereas in Paper the meta and the data
     * components read and write the same item data, so a custom name set through one is not seen
     * through the other in this stub.
     */
    private Map<DataComponentType, Object> components = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of the meta; null for air, which carries none. */
    public @Nullable ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        // Every material gets the same plain meta here, where Bukkit gives a material-specific
        // kind, such as for books or skulls.
        return meta == null ? new StackMeta() : meta.clone();
    }

    private boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** Replaces the meta with a copy of the one given; false for air. */
    public boolean setItemMeta(@Nullable ItemMeta next) {
        if (type.isAir()) {
            return false;
        }
        this.meta = next == null ? null : (StackMeta) next.clone();
        return true;
    }

    public <T> void setData(DataComponentType.Valued<T> component, T value) {
        components.put(component, Objects.requireNonNull(value, "value"));
    }

    public void setData(DataComponentType.NonValued component) {
        components.put(component, Boolean.TRUE);
    }

    /** Same material, meta and components; the amount may differ. */
    public boolean isSimilar(@Nullable ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        boolean sameMeta = hasItemMeta() == other.hasItemMeta() && (!hasItemMeta() || meta.equals(other.meta));
        return type == other.type && sameMeta && components.equals(other.components);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            copy.components = new LinkedHashMap<>(components);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null, components);
    }

    @Override
    public String toString() {
        // Bukkit also appends the meta when the stack has any; this stub prints only type and
        // amount.
        return "ItemStack{" + type + " x " + amount + '}';
    }

    /** Writes the whole stack out, so {@link #deserializeBytes} gives an equal one back. */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Paper writes the stack as NBT data; this stub writes its own layout instead (a
            // marker int, then name, amount, meta and components), so bytes from one are not in
            // the form the other reads.
            out.writeInt(MAGIC);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(hasItemMeta());
            if (hasItemMeta()) {
                writeMeta(out, meta);
            }
            out.writeInt(components.size());
            for (Map.Entry<DataComponentType, Object> entry : components.entrySet()) {
                out.writeUTF(entry.getKey().getKey().toString());
                writeComponentValue(out, entry.getValue());
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    /** Reads a stack written by {@link #serializeAsBytes}; throws when the bytes are not one. */
    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("not a serialized item stack");
            }
            ItemStack stack = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) {
                stack.meta = readMeta(in);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                NamespacedKey key = Objects.requireNonNull(NamespacedKey.fromString(in.readUTF()));
                DataComponentType type = DataComponentTypes.byKey(key);
                if (type == null) {
                    throw new IllegalArgumentException("unknown item component " + key);
                }
                stack.components.put(type, readComponentValue(in));
            }
            return stack;
        } catch (IOException truncated) {
            throw new IllegalArgumentException("not a serialized item stack", truncated);
        }
    }

    private static void writeMeta(DataOutputStream out, StackMeta meta) throws IOException {
        writeOptionalText(out, meta.displayName());
        List<Component> lore = meta.lore();
        out.writeInt(lore == null ? -1 : lore.size());
        for (Component line : lore == null ? List.<Component>of() : lore) {
            writeText(out, line);
        }
        out.writeInt(meta.primitives().size());
        for (Map.Entry<NamespacedKey, Object> entry : meta.primitives().entrySet()) {
            out.writeUTF(entry.getKey().toString());
            // Only string values survive here, since the cast fails for any other primitive, while
            // Paper keeps every persistent data type.
            out.writeUTF((String) entry.getValue());
        }
    }

    private static StackMeta readMeta(DataInputStream in) throws IOException {
        StackMeta meta = new StackMeta();
        meta.displayName(readOptionalText(in));
        int lines = in.readInt();
        if (lines >= 0) {
            List<Component> lore = new ArrayList<>();
            for (int i = 0; i < lines; i++) {
                lore.add(readText(in));
            }
            meta.lore(lore);
        }
        int entries = in.readInt();
        for (int i = 0; i < entries; i++) {
            NamespacedKey key = Objects.requireNonNull(NamespacedKey.fromString(in.readUTF()));
            meta.primitives().put(key, in.readUTF());
        }
        return meta;
    }

    private static void writeComponentValue(DataOutputStream out, Object value) throws IOException {
        switch (value) {
            case Boolean unit -> out.writeByte('U');
            case Component text -> { out.writeByte('C'); writeText(out, text); }
            case ItemAdventurePredicate predicate -> {
                out.writeByte('P');
                out.writeInt(predicate.predicates().size());
                for (BlockPredicate each : predicate.predicates()) {
                    List<NamespacedKey> keys = each.blocks() == null ? null : each.blocks().keys();
                    out.writeInt(keys == null ? -1 : keys.size());
                    for (NamespacedKey key : keys == null ? List.<NamespacedKey>of() : keys) {
                        out.writeUTF(key.toString());
                    }
                }
            }
            case TooltipDisplay display -> {
                out.writeByte('T');
                out.writeInt(display.hiddenComponents().size());
                for (DataComponentType hidden : display.hiddenComponents()) {
                    out.writeUTF(hidden.getKey().toString());
                }
            }
            // Paper can store any component; this stub throws for values of any kind not matched
            // above, so serializing such a stack fails.
            default -> throw new IllegalStateException("cannot store " + value.getClass());
        }
    }

    private static Object readComponentValue(DataInputStream in) throws IOException {
        return switch (in.readByte()) {
            case 'U' -> Boolean.TRUE;
            case 'C' -> readText(in);
            case 'P' -> {
                ItemAdventurePredicate.Builder builder = ItemAdventurePredicate.itemAdventurePredicate();
                int predicates = in.readInt();
                for (int i = 0; i < predicates; i++) {
                    int size = in.readInt();
                    List<NamespacedKey> keys = new ArrayList<>();
                    for (int k = 0; k < size; k++) {
                        keys.add(Objects.requireNonNull(NamespacedKey.fromString(in.readUTF())));
                    }
                    builder.addPredicate(BlockPredicate.predicate()
                            .blocks(size < 0 ? null : new RegistryKeySet<>(RegistryKey.BLOCK, keys)).build());
                }
                yield builder.build();
            }
            case 'T' -> {
                int size = in.readInt();
                Set<DataComponentType> hidden = new LinkedHashSet<>();
                for (int i = 0; i < size; i++) {
                    hidden.add(Objects.requireNonNull(
                            DataComponentTypes.byKey(Objects.requireNonNull(NamespacedKey.fromString(in.readUTF())))));
                }
                yield new TooltipDisplay(hidden);
            }
            default -> throw new IllegalArgumentException("unknown item component value");
        };
    }

    private static void writeText(DataOutputStream out, Component text) throws IOException {
        out.writeUTF(MiniMessage.miniMessage().serialize(text));
    }

    private static Component readText(DataInputStream in) throws IOException {
        return MiniMessage.miniMessage().deserialize(in.readUTF());
    }

    private static void writeOptionalText(DataOutputStream out, @Nullable Component text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            writeText(out, text);
        }
    }

    private static @Nullable Component readOptionalText(DataInputStream in) throws IOException {
        return in.readBoolean() ? readText(in) : null;
    }
}
