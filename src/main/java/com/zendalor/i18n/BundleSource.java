package com.zendalor.i18n;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Somewhere {@link LocaleManager} can read language files from.
 *
 * <p>Sources are <em>layered</em>, not chained: on reload every source is consulted and contributes its keys, so a later source masks individual keys rather than whole files. See {@link LocaleManager#reload}.
 *
 * <p>The manager streams the returned {@link Reader} straight into the parser and closes it.
 */
public interface BundleSource {
    /** The locales this source has an opinion about. */
    Set<Locale> locales();

    /** Open the bundle for {@code locale}, or empty if this source has none for it. */
    Optional<Reader> open(Locale locale) throws IOException;

    /** Human-readable origin for log output, for example {@code "jar:lang"}. */
    String describe();
}
