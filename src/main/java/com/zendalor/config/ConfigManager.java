package com.zendalor.config;

import com.zendalor.domain.rules.Result;
import com.zendalor.platform.PluginLog;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Loads and vends the plugin's {@link PluginSettings} from {@code config.yml}.
 *
 * <p>It reads the YAML, hands the tree to {@link ConfigParser}, and offers the settings back as a
 * volatile snapshot. An unreadable file or malformed YAML is logged and reported as an error
 * result, keeping the previous configuration; an absent file runs on the {@link
 * com.zendalor.config.PluginSettings#defaults() defaults}.
 *
 * <p>This class is deliberately Bukkit-free: it is handed the config file's {@link Path} and a
 * {@link PluginLog}, which is what keeps it unit-testable without a live server.
 */
public final class ConfigManager {

    private final Path configFile;

    private final PluginLog log;

    private final ConfigParser parser;

    /**
     * The field is volatile so that a reload on one thread is seen by readers on others. Starting
     * from the defaults means settings() never returns null.
     */
    private volatile PluginSettings settings = PluginSettings.defaults();

    public ConfigManager(final Path configFile, final PluginLog log) {
        this.configFile = Objects.requireNonNull(configFile, "configFile");
        this.log = Objects.requireNonNull(log, "log");
        // The parser shares this log, so its per-key warnings land alongside the load messages.
        this.parser = new ConfigParser(log);
    }

    /** The most recently loaded settings. Before any load, this is {@link PluginSettings#defaults()}. */
    public PluginSettings settings() {
        return settings;
    }

    /**
     * Re-reads {@code config.yml} and publishes the fresh snapshot. An absent file is not an error:
     * the parser runs on an empty tree, leaving every setting at its default.
     *
     * @return the loaded settings
     */
    public Result<PluginSettings, String> reload() {
        // A missing file still publishes the defaults, replacing whatever was loaded before. Only
        // read or YAML failures keep the previous settings.
        if (!Files.isRegularFile(this.configFile)) {
            this.log.warn("No config.yml at " + this.configFile + "; running on defaults.");
            return apply(this.parser.parse(null));
        }

        // UTF-8 is named explicitly so the result does not depend on the platform's default
        // charset. The reader is closed on every path.
        try (Reader reader = Files.newBufferedReader(this.configFile, StandardCharsets.UTF_8)) {
            return load(reader);
        } catch (IOException cause) {
            this.log.severe("Cannot read " + this.configFile + "; keeping the previous configuration.", cause);
            return Result.err("cannot read " + this.configFile + ": " + cause.getMessage());
        }
    }

    /**
     * Parses settings from a YAML source (the test seam; {@link #reload()} feeds it the file).
     *
     * @return the loaded settings
     */
    public Result<PluginSettings, String> load(final Reader reader) {
        Objects.requireNonNull(reader, "reader");

        Object root;
        try {
            // SafeConstructor: config is data, never code, so it must not instantiate arbitrary types.
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (YAMLException malformed) {
            this.log.severe("config.yml is not valid YAML; keeping the previous configuration: " + malformed.getMessage());
            return Result.err("malformed YAML: " + malformed.getMessage());
        }

        // A null root is an empty document and is allowed. A scalar or list at the top level is
        // rejected without touching the current settings.
        if (root != null && !(root instanceof Map)) {
            this.log.severe("config.yml does not contain a mapping; keeping the previous configuration.");
            return Result.err("expected a mapping at the top level, found " + root.getClass().getSimpleName());
        }

        return apply(this.parser.parse(asStringMap(root)));
    }

    private Result<PluginSettings, String> apply(final PluginSettings parsed) {
        // Problems are logged before the snapshot is published. This is the only place where
        // settings is reassigned.
        reportCatalogueProblems(parsed);
        this.settings = parsed;
        this.log.info("Configuration loaded: "
                + parsed.charges().size() + " charge(s), "
                + parsed.specializations().size() + " practice area(s).");
        return Result.ok(parsed);
    }

    private void reportCatalogueProblems(final PluginSettings parsed) {
        for (final String problem : parsed.charges().problems()) {
            this.log.warn("config.yml: " + problem);
        }
        for (final String problem : parsed.specializations().problems()) {
            this.log.warn("config.yml: " + problem);
        }
    }

    /** Adapts SnakeYAML's untyped root to the parser's input; an empty document becomes an empty map. */
    private static Map<String, Object> asStringMap(final Object root) {
        // The cast is unchecked: load verified only that the root is a Map, not the types of its
        // keys.
        return root == null ? Map.of() : (Map<String, Object>) root;
    }
}
