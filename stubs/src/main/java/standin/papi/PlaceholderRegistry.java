// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the expansions behind the "PlaceholderAPI" stand-in.
package standin.papi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.ExpansionRegistry;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jspecify.annotations.Nullable;

/** Expansions by identifier; fills {@code %identifier_params%} by asking the expansion. */
public final class PlaceholderRegistry implements ExpansionRegistry {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(key(expansion.getIdentifier()), expansion) == null;
    }

    @Override
    public boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(key(expansion.getIdentifier()), expansion);
    }

    /** The text with every known placeholder filled; unknown ones, or ones answered null, stay as written. */
    public String setPlaceholders(@Nullable OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder filled = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(key(matcher.group(1)));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    private static String key(String identifier) {
        return identifier.toLowerCase(Locale.ROOT);
    }
}
