package com.zendalor.gui;

import com.zendalor.i18n.MessageService;
import com.zendalor.i18n.Placeholders;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;

/**
 * Turns a view-model's {@link GuiText} into a localized {@link Component}: the text's key resolves
 * against the player's locale, its nested keys resolve in that same locale, and the result fills
 * the text's placeholders.
 */
public final class GuiRenderer {

  private final MessageService messages;

  /**
   * @param messages the language lookup canvases resolve their text against, never {@code null}
   */
  public GuiRenderer(MessageService messages) {
    this.messages = Objects.requireNonNull(messages, "messages");
  }

  /**
   * Renders one piece of text for {@code locale}, resolving any nested keys first.
   *
   * @param locale the player's locale, never {@code null}
   * @param text the text to render, never {@code null}
   * @return the localized, placeholder-filled component, never {@code null}
   */
  public Component render(Locale locale, GuiText text) {
    Objects.requireNonNull(locale, "locale");
    Objects.requireNonNull(text, "text");
    Placeholders values = text.placeholders();
    // Each nested key is rendered in the same locale first. Its component is then added as a
    // placeholder value, so a label such as a state appears in the viewer's language. Nested
    // values are added after the literal placeholders.
    for (Map.Entry<String, String> nested : text.nested().entrySet()) {
      values =
          values.with(nested.getKey(), messages.render(locale, nested.getValue()));
    }
    return messages.render(locale, text.key(), values);
  }

  /**
   * Renders a list of text entries (lore) for {@code locale}, preserving order.
   *
   * @param locale the player's locale, never {@code null}
   * @param texts the entries to render, never {@code null}
   * @return the rendered components, never {@code null}
   */
  public List<Component> renderAll(Locale locale, List<GuiText> texts) {
    Objects.requireNonNull(locale, "locale");
    Objects.requireNonNull(texts, "texts");
    // Stream.toList gives an unmodifiable list in input order; an empty input yields an empty
    // list.
    return texts.stream().map(text -> render(locale, text)).toList();
  }
}
