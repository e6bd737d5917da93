/*
 * Checks that ConfigParser turns a YAML map into PluginSettings. It keeps each usable value, falls
 * back to the section's DEFAULTS for an unusable one and warns through the plugin log for each
 * fallback. parse loads the text with SnakeYAML and hands the map to a fresh parser whose log
 * records only warnings, so the tests can count the warnings and read them. Absent keys and an
 * empty document must give defaults with no warning.
 */
package com.zendalor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.platform.PluginLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class ConfigParserTest {

    /**
     * JUnit makes a new test instance for each test method by default, so this list starts empty
     * in every test.
     */
    private final List<String> warnings = new ArrayList<>();

    private PluginSettings parse(String yaml) {
        PluginLog log = new PluginLog() {
            @Override public void info(String message) { }
            @Override public void warn(String message) { warnings.add(message); }
            @Override public void severe(String message) { }
            @Override public void severe(String message, Throwable cause) { }
            @Override public void debug(String message) { }
        };
        // For empty text SnakeYAML's load returns null rather than a map, so the empty-file test
        // also checks that parse reads a null root as everything absent.
        Map<String, Object> root = new Yaml().load(yaml);
        return new ConfigParser(log).parse(root);
    }

    @Test
    void unusableValuesFallBackWithAWarningAndAbsentOnesSilently() {
        PluginSettings settings = parse("""
                economy:
                  license-fee: -5
                  currency:
                    decimal-places: 9
                court:
                  hearing-duration: 0s
                jail:
                  allowed-commands: bcc
                """);
        assertEquals(EconomySettings.DEFAULTS.licenseFee(), settings.economy().licenseFee());
        assertEquals(EconomySettings.DEFAULTS.decimalPlaces(), settings.economy().decimalPlaces());
        assertEquals(CourtSettings.DEFAULTS.hearingDuration(), settings.court().hearingDuration());
        assertEquals(JailSettings.DEFAULTS.allowedCommands(), settings.jail().allowedCommands());
        // Four keys are unusable: a negative fee, nine decimal places, a zero hearing duration and
        // allowed-commands. That gives four warnings, and the first reported is license-fee.
        assertEquals(4, warnings.size(), warnings::toString);
        assertTrue(warnings.get(0).contains("economy.license-fee is not usable (found '-5')"), warnings::toString);
    }

    @Test
    void emptyFileTakesTheDefaultsWithoutWarnings() {
        PluginSettings settings = parse("");
        assertEquals(LimitationSettings.DEFAULTS, settings.limitation());
        assertTrue(warnings.isEmpty(), warnings::toString);
    }

    @Test
    void usableValuesAreTakenAndIntegersPassAsNumbers() {
        PluginSettings settings = parse("""
                economy:
                  license-fee: 250
                limitation:
                  stale-after: 2d12h
                """);
        // YAML loads 250 as an integer, and it must still be taken as the double 250.0.
        assertEquals(250.0, settings.economy().licenseFee());
        // The compound duration 2d12h reads as 2 × 24 + 12 = 60 hours.
        assertEquals(Duration.ofHours(60), settings.limitation().staleAfter());
        assertTrue(warnings.isEmpty(), warnings::toString);
    }

    @Test
    void benchCeilingNeverSitsBelowItsFloor() {
        PluginSettings settings = parse("""
                bench:
                  fee:
                    minimum: 12000
                    maximum: 500
                """);
        // The maximum 500 lies below the minimum 12000, so it is raised to the minimum with a
        // single warning.
        assertEquals(12000.0, settings.bench().minimum());
        assertEquals(12000.0, settings.bench().maximum());
        assertEquals(1, warnings.size(), warnings::toString);
    }
}
