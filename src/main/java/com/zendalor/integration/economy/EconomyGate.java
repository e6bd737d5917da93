package com.zendalor.integration.economy;

import com.zendalor.config.EconomySettings;
import com.zendalor.domain.rules.Result;
import com.zendalor.domain.rules.Unit;
import com.zendalor.platform.PluginLog;
import com.zendalor.util.Money;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The money checks the courts need before they touch a balance.
 *
 * <p>Nothing here moves money: this decides whether an amount is valid and whether an economy is
 * there to move it, and answers balance and formatting queries through {@link EconomyPort}.
 */
public final class EconomyGate {

  private final EconomyPort economy;
  private final Supplier<EconomySettings> currency;
  private final PluginLog log;

  /**
   * This is set the first time the economy is missing and is never cleared. The warning is logged
   * at most once per gate, even if the economy later appears and goes away again.
   */
  private boolean warned;

  /**
   * Uses the default currency settings when no provider formats amounts.
   */
  public EconomyGate(EconomyPort economy, PluginLog log) {
    this(economy, log, () -> EconomySettings.DEFAULTS);
  }

  /**
   * Uses the supplied currency settings when no provider formats amounts. A supplier, so the
   * current settings are read on every call.
   *
   * <p>When a provider is available its own formatting wins and this is not consulted.
   */
  public EconomyGate(EconomyPort economy, PluginLog log, Supplier<EconomySettings> currency) {
    this.economy = Objects.requireNonNull(economy, "economy");
    this.log = Objects.requireNonNull(log, "log");
    this.currency = Objects.requireNonNull(currency, "currency");
  }

  /**
   * Whether money can change hands at all. The first time the answer is no, it is logged once as
   * a warning.
   */
  public boolean isUsable() {
    if (economy.isAvailable()) {
      return true;
    }
    if (!warned) {
      warned = true;
      log.warn(
          "a court action needed the economy and there is none; "
              + "payments are refused until one appears");
    }
    return false;
  }

  /**
   * Checks an amount before it is charged or paid: an invalid amount yields {@code invalidAmount},
   * otherwise a missing economy yields {@code economyUnavailable}, otherwise success.
   */
  public <F> Result<Unit, F> admit(double amount, F invalidAmount, F economyUnavailable) {
    // Both failure values are null-checked first, so a null is rejected even on a call that would
    // succeed.
    Objects.requireNonNull(invalidAmount, "invalidAmount");
    Objects.requireNonNull(economyUnavailable, "economyUnavailable");
    // The amount is checked before the economy. An invalid amount reports invalidAmount even when
    // there is also no economy, and it never triggers the once-only warning.
    if (!Money.isValidAmount(amount)) {
      return Result.err(invalidAmount);
    }
    if (!isUsable()) {
      return Result.err(economyUnavailable);
    }
    return Result.unit();
  }

  /**
   * Whether {@code payer} holds {@code amount} right now. {@code false} for an invalid amount or
   * when there is no usable economy.
   */
  public boolean canAfford(UUID payer, double amount) {
    Objects.requireNonNull(payer, "payer");
    // The condition short-circuits: an invalid amount returns false without calling isUsable, so
    // it logs nothing.
    if (!Money.isValidAmount(amount) || !isUsable()) {
      return false;
    }
    return economy.has(payer, amount);
  }

  /**
   * The balance the economy reports for {@code player}.
   */
  public double balanceOf(UUID player) {
    Objects.requireNonNull(player, "player");
    // This is not gated by isUsable. It returns whatever the port reports, for example 0.0 from
    // UnavailableEconomy.
    return economy.balance(player);
  }

  /**
   * Renders amount the way it should be shown: through the economy's own formatting when one is
   * there, through the currency settings when it is not.
   */
  public String format(double amount) {
    // This reads economy.isAvailable directly rather than isUsable, so formatting never logs the
    // missing-economy warning. The currency settings are fetched again on each call.
    return economy.isAvailable() ? economy.format(amount) : currency.get().format(amount);
  }
}
