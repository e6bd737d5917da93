package com.zendalor.storage.migration;

import com.zendalor.storage.DataAccessException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The ordered list of known migrations.
 */
public final class MigrationRegistry {

    private final List<Migration> migrations;

    /** The migrations shipped with this build. */
    public MigrationRegistry() {
        // Order in this list does not matter, because the constructor sorts by version. Each new
        // migration needs a version not used here.
        this(List.of(
                new V1InitialSchema(),
                new V2JudgeRoll(),
                new V3ActingInPerson(),
                new V4LawyerDiscipline(),
                new V5GameModeHold(),
                new V6Settlement(),
                new V7PrisonLabour(),
                new V8EvidenceItems(),
                new V9Fees(),
                new V10SettlementSides(),
                new V11SentenceCellHistory()));
    }

    /** Sorts the given migrations by version and rejects repeated versions. */
    private MigrationRegistry(final List<Migration> declared) {
        List<Migration> ordered = new ArrayList<>(declared);
        // Sorting makes all() ascending and lets newestVersion take the last element.
        ordered.sort(Comparator.comparingInt(Migration::version));
        rejectDuplicateVersions(ordered);
        // List.copyOf returns an unmodifiable list, so callers of all() cannot reorder or extend
        // it.
        this.migrations = List.copyOf(ordered);
    }

    /** Builds a registry from an explicit list. */
    public static MigrationRegistry of(final List<Migration> migrations) {
        Objects.requireNonNull(migrations, "migrations");
        return new MigrationRegistry(migrations);
    }

    /** Every migration, ascending by version. */
    public List<Migration> all() {
        return migrations;
    }

    /** The newest version this build knows, or 0 when there are no migrations. */
    public int newestVersion() {
        return migrations.isEmpty() ? 0 : migrations.getLast().version();
    }

    private static void rejectDuplicateVersions(final List<Migration> ordered) {
        Set<Integer> seen = new HashSet<>();
        for (Migration migration : ordered) {
            // Set.add returns false for a version already seen. A repeated version therefore fails
            // when the registry is built, before anything is applied.
            if (!seen.add(migration.version())) {
                throw new DataAccessException(
                        "two migrations claim version " + migration.version());
            }
        }
    }
}
