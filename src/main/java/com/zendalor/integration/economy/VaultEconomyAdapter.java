/*
 * Adapts Vault's Economy service to EconomyPort. Every call first fetches the provider through
 * economy(), which runs the resolver once, caches its answer including null, and logs what it
 * found. Player UUIDs are turned into OfflinePlayer through the players function before they reach
 * Vault. Withdraw and deposit pass only amounts that Money.isValidAmount accepts, and translate
 * the provider's EconomyResponse into a TxResult; a missing provider or a rejected amount yields a
 * failed TxResult without calling Vault.
 */
package com.zendalor.integration.economy;

import com.zendalor.platform.PluginLog;
import com.zendalor.util.Money;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jspecify.annotations.Nullable;

/**
 * Drives Vault's economy.
 *
 * <p>The provider is looked up lazily on first use and cached from then on.
 */
public final class VaultEconomyAdapter implements EconomyPort {

  /**
   * The failure text used when the amount is valid but no provider is registered.
   */
  private static final String NO_ECONOMY = "this server has no economy provider";
  private final Supplier<@Nullable Economy> resolver;
  private final Function<UUID, OfflinePlayer> players;
  private final PluginLog log;

  /**
   * Marks that the lookup has run; provider alone cannot tell, because null means both "not looked
   * up yet" and "none registered".
   */
  private boolean resolved;
  private @Nullable Economy provider;

  public VaultEconomyAdapter(PluginLog log) {
    this(
        VaultEconomyAdapter::lookUp,
        Bukkit::getOfflinePlayer,
            log);
  }

  /**
   * Takes the provider lookup and the UUID-to-player mapping from outside; the public constructor
   * wires them to the Bukkit services manager and Bukkit.getOfflinePlayer.
   */
  VaultEconomyAdapter(
      Supplier<@Nullable Economy> resolver,
      Function<UUID, OfflinePlayer> players,
      PluginLog log) {
    this.resolver = Objects.requireNonNull(resolver, "resolver");
    this.players = Objects.requireNonNull(players, "players");
    this.log = Objects.requireNonNull(log, "log");
  }

  /**
   * Null when the services manager holds no Economy registration, which economy() then logs as a
   * warning.
   */
  private static @Nullable Economy lookUp() {
    RegisteredServiceProvider<Economy> registration =
        Bukkit.getServicesManager().getRegistration(Economy.class);
    return registration == null ? null : registration.getProvider();
  }

  @Override
  public boolean isAvailable() {
    Economy economy = economy();
    if (economy == null) {
      return false;
    }
    // A registered provider can still report itself disabled, so having one is not enough to count
    // as available.
    return economy.isEnabled();
  }

  @Override
  public double balance(UUID player) {
    Objects.requireNonNull(player, "player");
    Economy economy = economy();
    if (economy == null) {
      return 0.0;
    }
    return economy.getBalance(players.apply(player));
  }

  @Override
  public boolean has(UUID player, double amount) {
    Objects.requireNonNull(player, "player");
    Economy economy = economy();
    if (economy == null || !Money.isValidAmount(amount)) {
      return false;
    }
    return economy.has(players.apply(player), amount);
  }

  @Override
  public TxResult withdraw(UUID player, double amount) {
    Objects.requireNonNull(player, "player");
    // usableFor returns null both for a rejected amount and for a missing provider; refusal tells
    // the two apart by checking the amount again, naming the amount in the message when it is the
    // cause.
    Economy economy = usableFor(amount);
    if (economy == null) {
      return refusal(amount);
    }
    return translate(economy.withdrawPlayer(players.apply(player), amount));
  }

  @Override
  public TxResult deposit(UUID player, double amount) {
    Objects.requireNonNull(player, "player");
    Economy economy = usableFor(amount);
    if (economy == null) {
      return refusal(amount);
    }
    return translate(economy.depositPlayer(players.apply(player), amount));
  }

  // Falls back to the default formatting when the provider returns null.

  @Override
  public String format(double amount) {
    Economy economy = economy();
    if (economy == null) {
      return Money.format(amount);
    }
    String rendered = economy.format(amount);
    return rendered == null ? Money.format(amount) : rendered;
  }

  /**
   * The provider, but only for a valid amount of money; invalid amounts are never passed on.
   */
  private @Nullable Economy usableFor(double amount) {
    return Money.isValidAmount(amount) ? economy() : null;
  }

  private TxResult refusal(double amount) {
    return TxResult.failed(
        Money.isValidAmount(amount)
            ? NO_ECONOMY
            : "not an amount of money: " + amount);
  }

  private static TxResult translate(@Nullable EconomyResponse response) {
    if (response == null) {
      // A provider that returns no response is reported as a failure.
      return TxResult.failed("the economy provider gave no answer");
    }
    if (!response.transactionSuccess()) {
      // describe prefers the provider's own error text and falls back to the response type when
      // that text is null or blank.
      return TxResult.failed(describe(response));
    }
    return TxResult.ok(response.balance);
  }

  private static String describe(EconomyResponse response) {
    String message = response.errorMessage;
    if (message != null && !message.isBlank()) {
      return message;
    }
    return "the economy provider refused: " + response.type;
  }

  private @Nullable Economy economy() {
    if (resolved) {
      return provider;
    }
    /*
     * Looked up once. The flag is set before the lookup, so a failing lookup is not retried on
     * every call.
     */
    resolved = true;
    // The resolver runs at most once per adapter, so a provider registered after the first call is
    // never picked up.
    Economy found = resolver.get();
    provider = found;
    if (found == null) {
      log.warn("no Vault economy provider is registered; nothing that costs money will work");
    } else {
      log.info("using the Vault economy provider '" + found.getName() + "'");
    }
    return found;
  }
}
