package com.zendalor.bootstrap;

import com.zendalor.integration.discord.WebhookDispatcher;
import com.zendalor.integration.placeholder.PlaceholderCache;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.plugin.Plugin;

/**
 * Takes the plugin down in a fixed order, giving each player their game mode back on the way, and closes
 * the audit log and the database last.
 */
public final class ShutdownSequence {

  /** How long the disable path waits for the hearings still sitting to adjourn before it gives up. */
  public static final Duration ADJOURN_TIMEOUT = Duration.ofSeconds(5);

  private final ServerHooks hooks;

  private final PluginContext context;

  private final Duration adjournTimeout;

  /** Production form: routes the lifecycle operations through the running {@code plugin}. */
  public ShutdownSequence(Plugin plugin, PluginContext context) {
    // Hooks are built around the plugin here; the three-argument form allows a test to supply its
    // own hooks and wait.
    this(new PaperServerHooks(Objects.requireNonNull(plugin, "plugin")), context);
  }

  public ShutdownSequence(ServerHooks hooks, PluginContext context) {
    this(hooks, context, ADJOURN_TIMEOUT);
  }

  /** Package-private form that lets the adjournment wait be chosen. */
  ShutdownSequence(ServerHooks hooks, PluginContext context, Duration adjournTimeout) {
    this.hooks = Objects.requireNonNull(hooks, "hooks");
    this.context = Objects.requireNonNull(context, "context");
    this.adjournTimeout = Objects.requireNonNull(adjournTimeout, "adjournTimeout");
  }

  public void run() {
    // everything we advertised is withdrawn first.
    hooks.withdrawAll();
    // Scheduled tasks are cancelled before the hearings adjourn, so no new scheduled task starts
    // during teardown.
    context.scheduler().cancelAll();
    // This blocks the disabling thread for up to adjournTimeout, five seconds by default, and
    // always returns.
    adjournHearings();
    context.integrations().placeholders().ifPresent(PlaceholderCache::stop);
    hooks.unregisterPlaceholders(context.log());
    context.integrations().discord().ifPresent(WebhookDispatcher::close);
    context.services().locator().clear();
    // Give every player their game mode back while the database is still open.
    giveBackGameModes();
    // Background work is shut down while the audit log and database are still open, so pending
    // work can still write.
    writeDownTheWork();
    // Flushing before closing makes sure buffered audit entries are written out.
    context.audit().flush();
    context.audit().close();
    // The database closes last because giving game modes back and the background work both run
    // before it.
    context.database().close();
    context.log().info("ZendaLor stopped cleanly.");
  }

  /** Gives every player whose game mode the plugin holds their game mode back. */
  private void giveBackGameModes() {
    // releaseAll returns the number of players restored, and that number is only logged.
    var restored = context.services().gameModes().releaseAll();
    context.log().debug("ZendaLor gave " + restored
      + " player(s) their game mode back on the way out.");
  }

  /** Shuts down the background work before the audit log and the database close. */
  private void writeDownTheWork() {
    context.services().work().shutdown();
  }

  /**
   * Lets the hearings still sitting rise, best effort, waiting at most {@link #adjournTimeout}. A failure or a
   * timeout is logged and the shutdown goes on.
   */
  private void adjournHearings() {
    // A CancellationException from get is a RuntimeException and lands in the last catch.
    try {
      context.services().sessions().riseAll()
        .get(adjournTimeout.toMillis(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException interrupted) {
      // keep the interrupt flag for the caller.
      Thread.currentThread().interrupt();
      context.log().warn("interrupted while adjourning the hearings that were still sitting");
    } catch (TimeoutException slow) {
      context.log().warn("the hearings still sitting did not adjourn within "
        + adjournTimeout + "; shutting down anyway");
    } catch (RuntimeException | ExecutionException fault) {
      // a failed adjournment must not stop the rest of the shutdown.
      context.log().severe("a hearing could not be adjourned during shutdown", fault);
    }
  }
}
