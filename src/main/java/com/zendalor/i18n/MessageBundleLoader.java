package com.zendalor.i18n;

import com.zendalor.domain.rules.Result;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Parses a single bundle file into a {@link MessageBundle}.
 *
 * <p>{@link SafeConstructor}, always: plugin config files are not code and must never be allowed to instantiate one.
 *
 * <p>Nesting is flattened to dotted keys, so YAML can group related messages while callers see flat lookup keys. Scalar leaves become messages as text; a {@code key: [list]} shape is joined with newlines. Null values are skipped.
 */
public final class MessageBundleLoader {
    private MessageBundleLoader() {}

    /**
     * Parse {@code reader} as the translation for {@code locale}. Errors describe the problem rather than throwing, because one malformed language file must not stop the others from loading.
     */
    public static Result<MessageBundle, String> load(final Locale locale, final Reader reader) {
        Objects.requireNonNull(locale, "locale");
        Objects.requireNonNull(reader, "reader");

        final Object root;
        try {
            // A new Yaml per call, because SnakeYAML instances are not meant to be shared across
            // threads.
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (final YAMLException e) {
            // Only the parser's message is kept; the layer is dropped by the caller and logged
            // with this text.
            return Result.err("malformed YAML: " + e.getMessage());
        }

        // An empty document loads as null and becomes an empty bundle, not an error. Layered on
        // top, it changes nothing.
        if (root == null) return Result.ok(MessageBundle.empty(locale));
        // A top-level list or scalar is rejected.
        if (!(root instanceof final Map<?, ?> top)) {
            return Result.err("expected a mapping at the top level, found " + root.getClass().getSimpleName());
        }

        final var flat = new LinkedHashMap<String, String>();
        flatten("", top, flat);
        return Result.ok(MessageBundle.of(locale, flat));
    }

    private static void flatten(final String prefix, final Map<?, ?> node, final Map<String, String> into) {
        for (final var entry : node.entrySet()) {
            // Keys go through String.valueOf, so YAML keys such as 404 or true become "404" and
            // "true". {menu: {title: X}} gives "menu.title".
            final var key = prefix.isEmpty() ? String.valueOf(entry.getKey()) : prefix + "." + entry.getKey();
            final var value = entry.getValue();

            if (value instanceof final Map<?, ?> child) {
                flatten(key, child, into);
            } else if (value instanceof final List<?> lines) {
                // [One, Two] becomes "One\nTwo", and each element is appended in its string form.
                // A nested key that flattens onto an existing dotted key is overwritten by
                // whichever comes later.
                into.put(key, join(lines));
            } else if (value != null) {
                // Numbers and booleans become their text. A null value leaves the key absent, so
                // it falls back to another language.
                into.put(key, String.valueOf(value));
            }
        }
    }

    private static String join(final List<?> lines) {
        final var joined = new StringBuilder();
        for (final var line : lines) {
            if (!joined.isEmpty()) joined.append('\n');
            joined.append(line);
        }
        return joined.toString();
    }
}
