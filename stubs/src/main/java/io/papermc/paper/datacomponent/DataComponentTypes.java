// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.ItemAdventurePredicate;
import io.papermc.paper.datacomponent.item.TooltipDisplay;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.jspecify.annotations.Nullable;

/** The item components this stand-in knows. */
public final class DataComponentTypes {

    /** Which blocks the item may break in adventure mode. */
    public static final DataComponentType.Valued<ItemAdventurePredicate> CAN_BREAK = new ValuedType<>("can_break");

    /** The item's base name, shown without the italics of a rename. */
    public static final DataComponentType.Valued<Component> ITEM_NAME = new ValuedType<>("item_name");

    /** The item never wears out. */
    public static final DataComponentType.NonValued UNBREAKABLE = new NonValuedType("unbreakable");

    /** Which tooltip lines are hidden. */
    public static final DataComponentType.Valued<TooltipDisplay> TOOLTIP_DISPLAY = new ValuedType<>("tooltip_display");

    private static final List<DataComponentType> ALL = List.of(CAN_BREAK, ITEM_NAME, UNBREAKABLE, TOOLTIP_DISPLAY);

    private DataComponentTypes() {
    }

    /** The known component with this key, or null (stand-in only: lets a stored item be read back). */
    public static @Nullable DataComponentType byKey(NamespacedKey key) {
        return ALL.stream().filter(type -> type.getKey().equals(key)).findFirst().orElse(null);
    }

    private record ValuedType<T>(NamespacedKey getKey) implements DataComponentType.Valued<T> {
        ValuedType(String name) {
            this(NamespacedKey.minecraft(name));
        }
    }

    private record NonValuedType(NamespacedKey getKey) implements DataComponentType.NonValued {
        NonValuedType(String name) {
            this(NamespacedKey.minecraft(name));
        }
    }
}
