/*
 * Builds one immutable settings snapshot from the untyped YAML tree by calling one private reader
 * per section and passing the raw charge, work-task and specialisation subtrees to their own
 * catalogue parsers. Each section reader looks up dotted paths through ConfigValues and starts
 * from that section's DEFAULTS record. The typed helpers (string, bool, number, integer, duration)
 * all funnel into read, which keeps a parsed value only if it passes a per-key predicate and
 * otherwise returns the fallback. The logger is the only state shared across calls, so one parser
 * can be reused across reloads.
 */
package com.zendalor.config;

import com.zendalor.i18n.Locales;
import com.zendalor.platform.PluginLog;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Reads a {@code config.yml} tree into a {@link PluginSettings} snapshot.
 *
 * <p>The tree arrives as nested {@link Map}s (whatever SnakeYAML produced); this class reads that
 * untyped shape through {@link ConfigValues}. Every field is optional: anything that is absent, the
 * wrong shape, or out of range falls back to its {@linkplain PluginSettings#defaults() default},
 * with a warning when the key was present but unusable.
 *
 * <p>Kept Bukkit-free and YAML-library-free (it sees only {@link Map}s and {@link Object}s) so it is
 * unit-testable without a server or a file handle.
 */
public final class ConfigParser {

    /**
     * Receives every warning through warn; catalogue problems are not logged here but kept on the
     * catalogues for the caller to report.
     */
    private final PluginLog log;

    public ConfigParser(final PluginLog log) {
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Parses a full config tree. A {@code null} root (an empty file) yields the defaults.
     *
     * @param root the parsed YAML document, or {@code null} when the file was empty
     * @return the fully-populated settings; every value sanitised to a usable default where needed
     */
    public PluginSettings parse(final @Nullable Map<String, Object> root) {
        // Argument order must follow the record's component order. Sections are read
        // independently, so a bad value in one never affects another. A missing catalogue subtree
        // reaches its parser as null.
        return new PluginSettings(
                general(root),
                economy(root),
                court(root),
                jail(root),
                appeal(root),
                limitation(root),
                discipline(root),
                discord(root),
                suggestion(root),
                reputation(root),
                billing(root),
                bench(root),
                work(root),
                ChargeCatalog.parse(ConfigValues.at(root, "charges").orElse(null)),
                WorkTaskCatalog.parse(ConfigValues.at(root, "jail.work.tasks").orElse(null)),
                SpecializationCatalog.parse(ConfigValues.at(root, "specializations").orElse(null))
        );
    }

    private GeneralSettings general(final @Nullable Map<String, Object> root) {
        final GeneralSettings defaults = GeneralSettings.DEFAULTS;

        // Not routed through read because the string may be present yet name no locale Locales can
        // parse; that case warns here and falls back, naming the default by its locale file name.
        final Locale locale = ConfigValues.string(root, "general.default-locale")
                .flatMap(raw -> {
                    final Optional<Locale> resolved = Locales.parse(raw);
                    if (resolved.isEmpty()) {
                        warn("general.default-locale", raw, Locales.fileName(defaults.defaultLocale()));
                    }
                    return resolved;
                })
                .orElse(defaults.defaultLocale());
        // A blank file name fails the predicate and falls back, with a warning because the key was
        // present.
        final String database = string(root, "general.database-file", defaults.databaseFile(), name -> !name.isBlank());
        final boolean debug = bool(root, "general.debug", defaults.debug());
        return new GeneralSettings(locale, database, debug);
    }

    private EconomySettings economy(final @Nullable Map<String, Object> root) {
        final EconomySettings defaults = EconomySettings.DEFAULTS;

        final double licenseFee = number(root, "economy.license-fee", defaults.licenseFee(), v -> v >= 0.0d);
        final boolean requireEconomy = bool(root, "economy.require-economy", defaults.requireEconomy());
        final String symbol = string(root, "economy.currency.symbol", defaults.currencySymbol(), s -> true);
        final boolean symbolFirst = bool(root, "economy.currency.symbol-first", defaults.symbolFirst());
        // Keeps decimal places within 0 to 8; for example a configured 10 fails the check, is
        // warned about and replaced by the default.
        final int decimalPlaces = integer(root, "economy.currency.decimal-places", defaults.decimalPlaces(), v -> v >= 0 && v <= 8);
        final boolean groupDigits = bool(root, "economy.currency.group-digits", defaults.groupDigits());
        return new EconomySettings(licenseFee, requireEconomy, symbol, symbolFirst, decimalPlaces, groupDigits);
    }

    private CourtSettings court(final @Nullable Map<String, Object> root) {
        final CourtSettings defaults = CourtSettings.DEFAULTS;
        // The predicate rejects only a zero length; anything else ConfigValues parses as a
        // duration is kept.
        final Duration hearingDuration = duration(
                root, "court.hearing-duration", defaults.hearingDuration(), d -> !d.isZero());
        final double defaultFloorRadius = number(
                root, "court.default-floor-radius", defaults.defaultFloorRadius(), v -> v > 0.0d);
        final int maxLawyersPerSide = integer(
                root, "court.max-lawyers-per-side", defaults.maxLawyersPerSide(), v -> v >= 1);
        final boolean promptJudgeOnExpiry = bool(
                root, "court.prompt-judge-on-expiry", defaults.promptJudgeOnExpiry());
        final boolean requireEnrolledJudge = bool(root, "court.require-enrolled-judge", defaults.requireEnrolledJudge());
        final boolean adventureMode = bool(root, "court.adventure-mode", defaults.adventureMode());
        final boolean containInCourtroom = bool(root, "court.contain-in-courtroom", defaults.containInCourtroom());
        return new CourtSettings(
                hearingDuration, defaultFloorRadius, maxLawyersPerSide, promptJudgeOnExpiry, requireEnrolledJudge,
                adventureMode, containInCourtroom);
    }

    private JailSettings jail(final @Nullable Map<String, Object> root) {
        final JailSettings defaults = JailSettings.DEFAULTS;

        // A missing key silently takes the defaults; a key that is present but not readable as a
        // string set is warned about as "not a list" before falling back.
        final Set<String> allowedCommands = ConfigValues.stringSet(root, "jail.allowed-commands").orElseGet(() -> {
            if (ConfigValues.at(root, "jail.allowed-commands").isPresent()) {
                warn("jail.allowed-commands", "not a list", String.valueOf(defaults.allowedCommands()));
            }
            return defaults.allowedCommands();
        });
        final boolean blockBuild = bool(root, "jail.block-build", defaults.blockBuild());
        final boolean blockInteract = bool(root, "jail.block-interact", defaults.blockInteract());
        final boolean blockDrop = bool(root, "jail.block-drop", defaults.blockDrop());
        final boolean blockPickup = bool(root, "jail.block-pickup", defaults.blockPickup());
        final boolean blockAttack = bool(root, "jail.block-attack", defaults.blockAttack());
        final boolean containInCell = bool(root, "jail.contain-in-cell", defaults.containInCell());
        final boolean adventureMode = bool(root, "jail.adventure-mode", defaults.adventureMode());
        // The radius must be strictly positive, so 0 takes the default as well.
        final double defaultCellRadius = number(root, "jail.default-cell-radius", defaults.defaultCellRadius(), v -> v > 0.0d);
        return new JailSettings(
                allowedCommands, blockBuild, blockInteract, blockDrop, blockPickup, blockAttack,
                containInCell, adventureMode, defaultCellRadius);
    }

    private BillingSettings billing(final @Nullable Map<String, Object> root) {
        final BillingSettings defaults = BillingSettings.DEFAULTS;
        // Keeps a zero day length or sweep interval out of the BillingSettings constructor, which
        // would otherwise throw on it instead of falling back.
        final java.util.function.Predicate<Duration> notZero = d -> !d.isZero();
        return new BillingSettings(
                bool(root, "lawyer.billing.enabled", defaults.enabled()),
                duration(root, "lawyer.billing.day-length", defaults.dayLength(), notZero),
                duration(root, "lawyer.billing.sweep-interval", defaults.sweepInterval(), notZero),
                number(root, "lawyer.billing.max-daily-fee", defaults.maxDailyFee(), v -> v >= 0.0d));
    }

    private BenchSettings bench(final @Nullable Map<String, Object> root) {
        final BenchSettings defaults = BenchSettings.DEFAULTS;
        final java.util.function.Predicate<Double> nonNegative = v -> v >= 0.0d;
        // The minimum is read first because the maximum's predicate and fallback both depend on
        // it. For example, with minimum 12000 and no maximum, the fallback is max(10000, 12000) =
        // 12000; a configured maximum of 5000 fails v >= 12000, is warned about and also becomes
        // 12000, so the BenchSettings constructor never sees a ceiling below the floor.
        final double minimum = number(root, "bench.fee.minimum", defaults.minimum(), nonNegative);
        // The ceiling may never sit below the floor; an unusable ceiling falls back to one that does not.
        final double maximum = number(root, "bench.fee.maximum", Math.max(defaults.maximum(), minimum), v -> v >= minimum);
        return new BenchSettings(
                bool(root, "bench.fee.enabled", defaults.enabled()),
                minimum,
                number(root, "bench.fee.per-exhibit", defaults.perExhibit(), nonNegative),
                number(root, "bench.fee.per-objection", defaults.perObjection(), nonNegative),
                maximum);
    }

    private WorkSettings work(final @Nullable Map<String, Object> root) {
        final WorkSettings defaults = WorkSettings.DEFAULTS;
        final java.util.function.Predicate<Duration> notZero = d -> !d.isZero();
        // Arguments follow WorkSettings' component order; each numeric or duration field has its
        // own predicate below.
        return new WorkSettings(
                bool(root, "jail.work.enabled", defaults.enabled()),
                string(root, "jail.work.tool-material", defaults.toolMaterial(), s -> !s.isBlank()),
                duration(root, "jail.work.regen-delay", defaults.regenDelay(), notZero),
                duration(root, "jail.work.flush-interval", defaults.flushInterval(), notZero),
                number(root, "jail.work.max-total-reduction", defaults.maxTotalReduction(), v -> v >= 0.0d && v <= 1.0d),
                integer(root, "jail.work.progress-every", defaults.progressEvery(), v -> v >= 1));
    }

    private AppealSettings appeal(final @Nullable Map<String, Object> root) {
        final AppealSettings defaults = AppealSettings.DEFAULTS;
        // The window uses the duration overload that applies no check beyond parsing, unlike the
        // other durations in this class.
        return new AppealSettings(
                duration(root, "appeal.window", defaults.window()),
                number(root, "appeal.fee", defaults.fee(), v -> v >= 0.0d),
                bool(root, "appeal.fee-is-percentage", defaults.feeIsPercentage()));
    }

    private LimitationSettings limitation(final @Nullable Map<String, Object> root) {
        final LimitationSettings defaults = LimitationSettings.DEFAULTS;
        final java.util.function.Predicate<Duration> notZero = d -> !d.isZero();
        // Both durations must be non-zero; the enabled flag is read as any boolean.
        return new LimitationSettings(
                bool(root, "limitation.enabled", defaults.enabled()),
                duration(root, "limitation.stale-after", defaults.staleAfter(), notZero),
                duration(root, "limitation.sweep-interval", defaults.sweepInterval(), notZero));
    }

    private DisciplineSettings discipline(final @Nullable Map<String, Object> root) {
        final DisciplineSettings defaults = DisciplineSettings.DEFAULTS;
        final java.util.function.Predicate<Duration> notZero = d -> !d.isZero();
        return new DisciplineSettings(
                bool(root, "lawyer.discipline.enabled", defaults.enabled()),
                number(root, "lawyer.discipline.suspension-multiplier",
                        defaults.suspensionMultiplier(), v -> v > 0.0d && Double.isFinite(v)),
                duration(root, "lawyer.discipline.max-suspension", defaults.maxSuspension(), notZero),
                duration(root, "lawyer.discipline.appeal-window", defaults.appealWindow(), notZero),
                duration(root, "lawyer.discipline.sweep-interval", defaults.sweepInterval(), notZero));
    }

    private DiscordSettings discord(final @Nullable Map<String, Object> root) {
        final DiscordSettings defaults = DiscordSettings.DEFAULTS;
        // Every string is accepted, blank included, so only a value that does not read as a string
        // falls back.
        return new DiscordSettings(
                string(root, "discord.case-opening", defaults.caseOpening(), s -> true),
                string(root, "discord.verdicts", defaults.verdicts(), s -> true),
                string(root, "discord.disbarments", defaults.disbarments(), s -> true));
    }

    private SuggestionSettings suggestion(final @Nullable Map<String, Object> root) {
        final SuggestionSettings defaults = SuggestionSettings.DEFAULTS;
        // Both values are fractions; 1.5 or -0.1 fails the check and takes the default.
        final java.util.function.Predicate<Double> unitInterval = v -> v >= 0.0d && v <= 1.0d;
        return new SuggestionSettings(
                number(root, "suggestion.reputation-influence", defaults.reputationInfluence(), unitInterval),
                number(root, "suggestion.inconclusive-threshold", defaults.inconclusiveThreshold(), unitInterval));
    }

    private ReputationSettings reputation(final @Nullable Map<String, Object> root) {
        final ReputationSettings defaults = ReputationSettings.DEFAULTS;
        // Both values must be strictly positive and finite; NaN fails the comparison and falls
        // back too.
        final java.util.function.Predicate<Double> positive = v -> v > 0.0d && Double.isFinite(v);
        return new ReputationSettings(
                number(root, "reputation.smoothing", defaults.smoothing(), positive),
                number(root, "reputation.confidence-scale", defaults.confidenceScale(), positive));
    }

    // --- validating readers -------------------------------------------------------------------

    private String string(
            final @Nullable Map<String, Object> root, final String path, final String fallback, final java.util.function.Predicate<String> usable) {
        // Passes the caller's predicate, so each key decides which strings count as usable.
        return read(ConfigValues.string(root, path), root, path, fallback, usable);
    }

    private boolean bool(
            final @Nullable Map<String, Object> root, final String path, final boolean fallback) {
        // Any parsed boolean passes, so a warning appears only when the value is present but does
        // not parse as a boolean.
        return read(ConfigValues.bool(root, path), root, path, fallback, v -> true);
    }

    private double number(
            final @Nullable Map<String, Object> root, final String path, final double fallback, final java.util.function.Predicate<Double> usable) {
        final Optional<Double> raw = ConfigValues.number(root, path);
        // read works on boxed Double here, so the result is unboxed only after the fallback has
        // been chosen.
        return read(raw, root, path, fallback, usable).doubleValue();
    }

    private int integer(
            final @Nullable Map<String, Object> root, final String path, final int fallback, final java.util.function.Predicate<Integer> usable) {
        final Optional<Integer> raw = ConfigValues.integer(root, path);
        // Same as number, but over boxed Integer with its own predicate.
        return read(raw, root, path, fallback, usable).intValue();
    }

    private Duration duration(
            final @Nullable Map<String, Object> root,
            final String path,
            final Duration fallback,
            final java.util.function.Predicate<Duration> usable) {
        // The general form; each caller supplies the rule a duration must meet.
        return read(ConfigValues.duration(root, path), root, path, fallback, usable);
    }

    private Duration duration(final @Nullable Map<String, Object> root, final String path, final Duration fallback) {
        // The unchecked form, used where any parsed duration is acceptable.
        return read(ConfigValues.duration(root, path), root, path, fallback, d -> true);
    }

    /**
     * Unwraps an already-parsed {@link Optional}, falling back (with a warning) when it is empty or
     * fails {@code usable}, so operator mistakes in a leaf never surface as exceptions.
     */
    private <T> T read(
            final Optional<T> parsed,
            final @Nullable Map<String, Object> root,
            final String path,
            final T fallback,
            final java.util.function.Predicate<T> usable) {
        // The predicate is tested only on a present value, so predicates never see an empty
        // Optional.
        if (parsed.isPresent() && usable.test(parsed.get())) {
            return parsed.get();
        }

        // Only complain when the key is actually present but unusable — an absent key is the normal
        // "not configured" case and silently takes the default.
        final Optional<Object> raw = ConfigValues.at(root, path);
        // The raw lookup tells an absent key from a present but unusable one; for example
        // "jail.default-cell-radius: 0" warns "found '0'" and names the fallback, while leaving
        // the key out says nothing.
        if (raw.isPresent()) {
            warn(path, describe(raw.get()), String.valueOf(fallback));
        }
        return fallback;
    }

    private void warn(final String key, final String found, final String fallback) {
        // The fallback is printed through String.valueOf, so durations and sets appear in their
        // toString form.
        this.log.warn("config.yml: " + key + " is not usable (found " + found + "); using " + fallback + " instead.");
    }

    private static String describe(final Object raw) {
        // A nested section is described by its entry count rather than its contents, for example
        // "a section of 3 entries", keeping a misplaced subtree from flooding the log.
        if (raw instanceof Map<?, ?> nested) {
            return "a section of " + nested.size() + " entries";
        }
        // Other values are quoted as they print, so "found 'yes'" shows exactly what the operator
        // wrote.
        return "'" + raw + "'";
    }
}
