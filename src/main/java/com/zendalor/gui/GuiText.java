package com.zendalor.gui;

import com.zendalor.i18n.Placeholders;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A reference to localized text a GUI element shows: a message key, the placeholder values to fill
 * it with, and nested keys for placeholders whose value is itself a translated phrase (e.g. a state
 * label).
 *
 * <p>View-models carry this instead of a resolved string; a canvas resolves it to a {@link
 * net.kyori.adventure.text.Component} in the player's locale through a GuiRenderer.
 *
 * @param key the message key, never {@code null}
 * @param placeholders values substituted into the message, never {@code null}
 * @param nested placeholder name → message key resolved in the same locale, never {@code null}
 */
public record GuiText(String key, Placeholders placeholders, Map<String, String> nested) {

  public GuiText {
    Objects.requireNonNull(key, "key");
    Objects.requireNonNull(placeholders, "placeholders");
    Objects.requireNonNull(nested, "nested");
    // Copied so that later changes to the caller's map do not reach this text. Map.copyOf rejects
    // null names or keys and keeps no order, so nested entries are resolved in no fixed order.
    nested = Map.copyOf(nested);
  }

  /**
   * A text with no placeholders.
   *
   * @param key the message key, never {@code null}
   * @return the text, never {@code null}
   */
  public static GuiText of(String key) {
    return new GuiText(key, Placeholders.none(), Map.of());
  }

  /**
   * A text with placeholders and no nested keys.
   *
   * @param key the message key, never {@code null}
   * @param placeholders the values, never {@code null}
   * @return the text, never {@code null}
   */
  public static GuiText of(String key, Placeholders placeholders) {
    return new GuiText(key, placeholders, Map.of());
  }

  /**
   * Returns a copy whose {@code placeholder} will resolve to the localized message at {@code
   * messageKey}, in the locale being rendered.
   *
   * @param placeholder the placeholder name the nested text fills, never {@code null}
   * @param messageKey the key the nested text is drawn from, never {@code null}
   * @return a new {@code GuiText}, never {@code null}
   */
  public GuiText withNested(String placeholder, String messageKey) {
    Objects.requireNonNull(placeholder, "placeholder");
    Objects.requireNonNull(messageKey, "messageKey");
    // Putting a name that is already present replaces its message key.
    Map<String, String> combined = new LinkedHashMap<>(nested);
    combined.put(placeholder, messageKey);
    // The constructor copies this map again with Map.copyOf, so the insertion order kept here is
    // not carried over.
    return new GuiText(key, placeholders, Collections.unmodifiableMap(combined));
  }

  /**
   * Returns a copy whose {@code placeholder} will render as the literal {@code value} rather than
   * as a message key.
   *
   * @param placeholder the placeholder name
   * @param value the literal value
   * @return a new {@code GuiText}, never {@code null}
   */
  public GuiText with(String placeholder, String value) {
    // Only the literal placeholders change. A nested entry of the same name is kept, and
    // GuiRenderer adds nested values after the literals.
    return new GuiText(key, placeholders.with(placeholder, value), nested);
  }
}
