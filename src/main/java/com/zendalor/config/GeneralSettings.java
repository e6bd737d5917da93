package com.zendalor.config;

import com.zendalor.i18n.Locales;

import java.util.Locale;
import java.util.Objects;

/**
 * Defaults the plugin falls back on before any per-player choice exists.
 *
 */
public record GeneralSettings(Locale defaultLocale, String databaseFile, boolean debug) {

    public static final GeneralSettings DEFAULTS =
            new GeneralSettings(Locales.FALLBACK, "zendalor.db", false);

    /**
     * Only nulls are rejected; a blank database file name is accepted here.
     */
    public GeneralSettings {
        Objects.requireNonNull(defaultLocale, "defaultLocale");
        Objects.requireNonNull(databaseFile, "databaseFile");
    }
}
