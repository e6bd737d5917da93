/*
 * Answers every EconomyPort call without any provider: it reports itself unavailable, zero
 * balances and no funds, fails withdrawals and deposits with NO_ECONOMY, and formats amounts
 * through Money so displayed prices still render.
 */
package com.zendalor.integration.economy;

import com.zendalor.util.Money;

import java.util.Objects;
import java.util.UUID;

/**
 * The economy to use when there is none: every balance is zero and every transaction fails.
 */
public final class UnavailableEconomy implements EconomyPort {

  static final String NO_ECONOMY = "this server has no economy provider";

  @Override
  public boolean isAvailable() {
    return false;
  }

  @Override
  public double balance(UUID player) {
    // A null player is rejected even though the answer never depends on it, as VaultEconomyAdapter
    // does.
    Objects.requireNonNull(player, "player");
    return 0.0;
  }

  @Override
  public boolean has(UUID player, double amount) {
    Objects.requireNonNull(player, "player");
    return false;
  }

  @Override
  public TxResult withdraw(UUID player, double amount) {
    Objects.requireNonNull(player, "player");
    return TxResult.failed(NO_ECONOMY);
  }

  @Override
  public TxResult deposit(UUID player, double amount) {
    Objects.requireNonNull(player, "player");
    return TxResult.failed(NO_ECONOMY);
  }

  @Override
  public String format(double amount) {
    return Money.format(amount);
  }
}
