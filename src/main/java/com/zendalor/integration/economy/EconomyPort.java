package com.zendalor.integration.economy;

import java.util.UUID;

/**
 * The plugin's access to an economy, kept behind an interface so the provider can be swapped.
 */
public interface EconomyPort {

  /**
   * Whether a usable economy is hooked up.
   */
  boolean isAvailable();

  /**
   * The balance of {@code player}.
   */
  double balance(UUID player);

  /**
   * Whether {@code player} holds at least {@code amount}.
   */
  boolean has(UUID player, double amount);

  /**
   * Charges {@code player} {@code amount}.
   */
  TxResult withdraw(UUID player, double amount);

  /**
   * Credits {@code player} with {@code amount}.
   */
  TxResult deposit(UUID player, double amount);

  /**
   * Renders amount for display.
   */
  String format(double amount);
}
