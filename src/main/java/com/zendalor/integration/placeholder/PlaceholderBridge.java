package com.zendalor.integration.placeholder;

import com.zendalor.platform.PluginLog;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.jspecify.annotations.Nullable;

/**
 * Registers {@code %bettercallcap_*%} when PlaceholderAPI is enabled, and removes it again.
 *
 * <p>All PlaceholderAPI types are confined to the nested {@code Registration} class, which is only
 * loaded once PlaceholderAPI is known to be enabled, so this class is safe to use on a server
 * without it.
 */
public final class PlaceholderBridge {

  /** The name of the plugin the expansion hooks into. */
  public static final String PLACEHOLDER_API = "PlaceholderAPI";

  /**
   * This is true only after PlaceholderAPI accepted the expansion. unregister uses it to decide
   * whether there is anything to remove.
   */
  private static boolean installed;

  private PlaceholderBridge() {
  }

  /**
   * Registers the expansion when, and only when, PlaceholderAPI is enabled. Returns whether the
   * placeholders are available afterwards.
   */
  public static boolean register(
      PlaceholderCache cache,
      String author,
      String version,
      PluginLog log) {
        Objects.requireNonNull(cache, "cache");
        Objects.requireNonNull(author, "author");
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(log, "log");

        // This check runs before any use of Registration. Without an enabled PlaceholderAPI,
        // neither that nested class nor the PlaceholderAPI types it refers to are loaded.
        if (!Bukkit.getPluginManager().isPluginEnabled(PLACEHOLDER_API)) {
          // An optional dependency being absent is expected, so this is only a debug line.
          log.debug(PLACEHOLDER_API + " is not enabled; no placeholders are registered");
          return false;
        }
        // This is the first use of Registration, so the PlaceholderAPI classes are linked here and
        // no earlier. The flag takes the result of this latest attempt.
        installed = Registration.install(cache, author, version, log);
        return installed;
  }

  /**
   * Removes the expansion, if this plugin registered it. Safe when registration never happened or
   * never succeeded, and safe to call twice.
   */
  public static void unregister(PluginLog log) {
    Objects.requireNonNull(log, "log");
    if (!installed) {
      return;
    }
    // The flag is cleared before removal is attempted, so a second call returns early whatever the
    // removal does.
    installed = false;
    Registration.remove(log);
  }

  /**
   * Whether {@link #register} left the expansion in place.
   */
  public static boolean isInstalled() {
    return installed;
  }

  /**
   * Touches the PlaceholderAPI API and nothing else. A nested class so the JVM loads it only when
   * it is first used.
   */
  private static final class Registration {

    /**
     * This holds the instance PlaceholderAPI accepted, so remove unregisters exactly that one.
     */
    private static @Nullable BccExpansion active;

    static boolean install(
        PlaceholderCache cache,
        String author,
        String version,
        PluginLog log) {
          try {
            BccExpansion expansion = new BccExpansion(cache, author, version);
            // When PlaceholderAPI refuses, active is left untouched and nothing is kept.
            if (!expansion.register()) {
              log.warn("PlaceholderAPI refused the '" + BccExpansion.IDENTIFIER + "' expansion; "
                        + "court placeholders will not resolve");
              return false;
            }
            active = expansion;
            log.info("Registered the '" + BccExpansion.IDENTIFIER + "' placeholder expansion");
            return true;
          } catch (RuntimeException | LinkageError incompatible) {
            // An incompatible PlaceholderAPI fails here; the plugin carries on without placeholders.
            log.severe("Could not register the '" + BccExpansion.IDENTIFIER
                        + "' placeholder expansion; check that PlaceholderAPI is up to date",
                        incompatible);
            return false;
          }
      }

    static void remove(PluginLog log) {
      BccExpansion registered = active;
      if (registered == null) {
        return;
      }
      // This is cleared before unregistering, so a failed removal is not attempted again on a
      // later call.
      active = null;
      try {
        registered.unregister();
      } catch (RuntimeException | LinkageError alreadyGone) {
        // PlaceholderAPI may already have removed it.
        log.debug("could not unregister the placeholder expansion: " + alreadyGone);
      }
    }
  }
}
