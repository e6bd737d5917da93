package com.zendalor.bootstrap;

import com.zendalor.api.ZendaLorApi;
import com.zendalor.command.CommandServices;
import com.zendalor.integration.economy.EconomyPort;
import com.zendalor.integration.placeholder.PlaceholderCache;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PluginLog;

import org.bukkit.event.Listener;

/**
 * The plugin-lifecycle operations that need a running Paper server, pulled behind one seam so that the
 * shutdown order in {@link ShutdownSequence} can be driven without a server.
 */
public interface ServerHooks {

  /**
   * The scheduler the plugin's tasks are submitted to.
   */
  PlatformScheduler scheduler();

  /**
   * The log is handed over so the hook can report on the economy it returns.
   */
  EconomyPort economy(PluginLog log);

  void registerListener(Listener listener);

  /** Whether the plugin called {@code name} is enabled on the server. */
  boolean isPluginEnabled(String name);

  /** Registers the {@code /bcc} command tree. */
  void registerCommands(CommandServices services);

  /**
   * Paired with unregisterPlaceholders, which the shutdown calls after the placeholder cache has
   * stopped.
   */
  void registerPlaceholders(PlaceholderCache placeholders, PluginLog log);

  void unregisterPlaceholders(PluginLog log);

  /** Makes {@code api} available to other plugins. */
  void publishApi(ZendaLorApi api);

  /** Withdraws every service this plugin published. */
  void withdrawAll();
}
