/*
 * Loads the English message bundle from the test classpath through LocaleManager and checks that
 * MessageBundleValidator finds every key present.
 */
package com.zendalor.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.platform.PluginLog;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ShippedBundleTest {

    @Test
    void shippedEnglishCarriesEveryKey() {
        // This log discards every message, so the outcome rests only on the validator's report.
        PluginLog quiet = new PluginLog() {
            @Override public void info(String message) { }
            @Override public void warn(String message) { }
            @Override public void severe(String message) { }
            @Override public void severe(String message, Throwable cause) { }
            @Override public void debug(String message) { }
        };
        LocaleManager locales = new LocaleManager(quiet,
                List.of(ClasspathBundleSource.shipped(getClass().getClassLoader())));
        // reload has to run before validate, since it is what loads the US English bundle from the
        // one source.
        locales.reload(Locale.US);
        List<MessageBundleValidator.Report> reports = MessageBundleValidator.validate(locales);
        // One source gives one report. The message suppliers are evaluated only if the assertion
        // fails.
        assertEquals(1, reports.size(), reports::toString);
        assertTrue(reports.get(0).isComplete(), () -> "missing " + reports.get(0).missing());
    }
}
