/*
 * Gathers every settings section and the three parsed catalogues into one record; the constructor
 * refuses a null for any component, so code holding a PluginSettings can read each section without
 * its own checks. defaults() assembles each section's DEFAULTS constant with empty catalogues, for
 * use before or without a readable file. hasCatalogueProblems only answers whether any catalogue
 * recorded parse defects; the messages themselves stay on each catalogue.
 */
package com.zendalor.config;

import java.util.Objects;

/**
 * The whole configuration.
 *
 */
public record PluginSettings(
        GeneralSettings general,
        EconomySettings economy,
        CourtSettings court,
        JailSettings jail,
        AppealSettings appeal,
        LimitationSettings limitation,
        DisciplineSettings discipline,
        DiscordSettings discord,
        SuggestionSettings suggestion,
        ReputationSettings reputation,
        BillingSettings billing,
        BenchSettings bench,
        WorkSettings work,
        ChargeCatalog charges,
        WorkTaskCatalog workTasks,
        SpecializationCatalog specializations) {

    /**
     * Checked in declaration order; the first null throws NullPointerException carrying that
     * component's name.
     */
    public PluginSettings {
        Objects.requireNonNull(general, "general");
        Objects.requireNonNull(economy, "economy");
        Objects.requireNonNull(court, "court");
        Objects.requireNonNull(jail, "jail");
        Objects.requireNonNull(appeal, "appeal");
        Objects.requireNonNull(limitation, "limitation");
        Objects.requireNonNull(discipline, "discipline");
        Objects.requireNonNull(discord, "discord");
        Objects.requireNonNull(suggestion, "suggestion");
        Objects.requireNonNull(reputation, "reputation");
        Objects.requireNonNull(billing, "billing");
        Objects.requireNonNull(bench, "bench");
        Objects.requireNonNull(work, "work");
        Objects.requireNonNull(charges, "charges");
        Objects.requireNonNull(workTasks, "workTasks");
        Objects.requireNonNull(specializations, "specializations");
    }

    /**
     * The settings in force before, or without, a readable configuration file.
     */
    public static PluginSettings defaults() {
        // The catalogues start empty, so until a file is parsed no charges, work tasks or
        // specialisations are offered.
        return new PluginSettings(
                GeneralSettings.DEFAULTS,
                EconomySettings.DEFAULTS,
                CourtSettings.DEFAULTS,
                JailSettings.DEFAULTS,
                AppealSettings.DEFAULTS,
                LimitationSettings.DEFAULTS,
                DisciplineSettings.DEFAULTS,
                DiscordSettings.DEFAULTS,
                SuggestionSettings.DEFAULTS,
                ReputationSettings.DEFAULTS,
                BillingSettings.DEFAULTS,
                BenchSettings.DEFAULTS,
                WorkSettings.DEFAULTS,
                ChargeCatalog.empty(),
                WorkTaskCatalog.empty(),
                SpecializationCatalog.empty());
    }

    /**
     * Whether any catalogue read from the loaded file had defects.
     */
    public boolean hasCatalogueProblems() {
        // Stops at the first catalogue reporting problems; callers wanting the details must ask
        // each catalogue for its problems list.
        return charges.hasProblems() || workTasks.hasProblems() || specializations.hasProblems();
    }
}
