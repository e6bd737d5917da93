package com.zendalor.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jspecify.annotations.Nullable;

/**
 * Builds the {@link ItemStack} a view-model entry renders as: a material, a display name, and a
 * lore, all as {@link Component}s.
 *
 * <p>A material name that cannot be resolved falls back to {@link #FALLBACK} instead of throwing.
 */
public final class ItemBuilder {

  /** Rendered for a material name that does not resolve. */
  static final Material FALLBACK = Material.STONE;

  private final Material material;
  private final List<Component> lore = new ArrayList<>();
  /**
   * Stays null until name(...) is called; build() then leaves the display name unset.
   */
  private @Nullable Component name;
  private int amount = 1;

  private ItemBuilder(Material material) {
    this.material = Objects.requireNonNull(material, "material");
  }

  /**
   * Starts an item of a known material.
   *
   * @param material the material, never {@code null}
   * @return a builder, never {@code null}
   */
  public static ItemBuilder of(Material material) {
    return new ItemBuilder(material);
  }

  /**
   * Starts an item from a material name.
   *
   * @param materialName the material name, never {@code null}
   * @return a builder, never {@code null}; {@link #FALLBACK} when the name does not resolve
   */
  public static ItemBuilder of(String materialName) {
    Objects.requireNonNull(materialName, "materialName");
    Material resolved = Material.matchMaterial(materialName);
    // matchMaterial returns null for an unknown name. That case draws FALLBACK instead of failing
    // the whole screen.
    return new ItemBuilder(resolved == null ? FALLBACK : resolved);
  }

  /**
   * Sets the display name, with italics turned off.
   *
   * @param displayName the display name, never {@code null}
   * @return this builder, never {@code null}
   */
  public ItemBuilder name(Component displayName) {
    // Minecraft shows custom item names and lore in italics unless the decoration is explicitly
    // turned off.
    this.name = Objects.requireNonNull(displayName, "displayName").decoration(TextDecoration.ITALIC, false);
    return this;
  }

  /**
   * Appends one lore line, with italics turned off.
   *
   * @param line a lore line, never {@code null}
   * @return this builder, never {@code null}
   */
  public ItemBuilder lore(Component line) {
    Objects.requireNonNull(line, "line");
    lore.add(line.decoration(TextDecoration.ITALIC, false));
    return this;
  }

  /**
   * Appends several lore lines in order.
   *
   * @param lines the lore lines, never {@code null}
   * @return this builder, never {@code null}
   */
  public ItemBuilder lore(List<Component> lines) {
    Objects.requireNonNull(lines, "lines");
    lines.forEach(this::lore);
    return this;
  }

  /**
   * Sets the stack size.
   *
   * @param count the stack size, clamped to {@code [1, 64]}
   * @return this builder, never {@code null}
   */
  public ItemBuilder amount(int count) {
    // For example, 0 becomes 1 and 100 becomes 64; 64 is the largest vanilla stack.
    this.amount = Math.clamp(count, 1, 64);
    return this;
  }

  /**
   * Builds the item. When the stack has no meta, it is returned without name or lore.
   *
   * @return the built stack, never {@code null}
   */
  public ItemStack build() {
    ItemStack stack = new ItemStack(material, amount);
    // Bukkit gives no meta for materials such as AIR, so such a stack is returned bare.
    ItemMeta meta = stack.getItemMeta();
    if (meta == null) {
      return stack;
    }
    if (name != null) {
      meta.displayName(name);
    }
    if (!lore.isEmpty()) {
      // Copied so that later lore() calls on this builder do not change an item already built.
      meta.lore(List.copyOf(lore));
    }
    // getItemMeta hands out a copy, so the changes reach the stack only once the meta is set back.
    stack.setItemMeta(meta);
    return stack;
  }
}
