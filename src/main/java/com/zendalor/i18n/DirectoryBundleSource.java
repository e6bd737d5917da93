package com.zendalor.i18n;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Language files kept in a directory on the server, discovered by listing it.
 *
 * <p>Listing is blocking I/O. A missing directory simply contributes nothing.
 */
public final class DirectoryBundleSource implements BundleSource {
    private static final String SUFFIX = ".yml";

    private final Path directory;

    public DirectoryBundleSource(final Path directory) {
        this.directory = Objects.requireNonNull(directory, "directory");
    }

    @Override
    public Set<Locale> locales() {
        // A missing path, or a path that is a plain file, contributes no locales and does not
        // throw.
        if (!Files.isDirectory(directory)) return Set.of();
        final var found = new LinkedHashSet<Locale>();
        // Files.list holds an open directory handle until the stream is closed, hence the
        // try-with-resources.
        try (final var entries = Files.list(directory)) {
            // Only regular .yml files count, and the stem goes through Locales.parse, so en_US.yml
            // gives en_US. A stem that parse rejects, such as one with four parts, is skipped.
            entries.forEach(file -> nameOf(file).flatMap(Locales::parse).ifPresent(found::add));
        } catch (final IOException e) {
            // A listing failure drops whatever was already found, and the directory contributes
            // nothing.
            return Set.of();
        }
        return found;
    }

    @Override
    public Optional<Reader> open(final Locale locale) throws IOException {
        Objects.requireNonNull(locale, "locale");
        // Locales.fileName uses only language and country, so a variant is appended here to match
        // the file that locales() discovered.
        final var variant = locale.getVariant();
        final var file = directory.resolve(Locales.fileName(locale)
                + (variant.isEmpty() ? "" : "_" + variant) + SUFFIX);
        return Files.isRegularFile(file)
                ? Optional.of(Files.newBufferedReader(file, StandardCharsets.UTF_8))
                : Optional.empty();
    }

    @Override
    public String describe() {
        return "dir:" + directory;
    }

    private static Optional<String> nameOf(final Path file) {
        final var name = file.getFileName().toString();
        // For example "it_IT.yml" yields "it_IT".
        return Files.isRegularFile(file) && name.endsWith(SUFFIX)
                ? Optional.of(name.substring(0, name.length() - SUFFIX.length()))
                : Optional.empty();
    }
}
