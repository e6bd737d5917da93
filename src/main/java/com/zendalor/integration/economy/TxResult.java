package com.zendalor.integration.economy;

import java.util.Objects;

/**
 * The outcome of one economy operation.
 *
 * @param success whether the transaction went through
 * @param balance the balance the provider reports afterwards; zero on failure
 * @param message why it failed; empty on success, never {@code null}
 */
public record TxResult(boolean success, double balance, String message) {

  /**
   * Every construction path goes through this check, so message is never null and callers can
   * print it without a check.
   */
  public TxResult {
    Objects.requireNonNull(message, "message");
  }

  public static TxResult ok(double balance) {
    return new TxResult(true, balance, "");
  }

  public static TxResult failed(String message) {
    // A failure always carries balance 0.0, whatever the player actually holds.
    return new TxResult(false, 0.0, Objects.requireNonNull(message, "message"));
  }
}
