package com.zendalor.integration.economy;

import com.zendalor.platform.PluginLog;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Builds the plugin's {@link EconomyPort} from Vault when its API is present, and an
 * {@link UnavailableEconomy} otherwise.
 *
 * <p>The presence check is made without initializing any Vault class, so a server without Vault
 * never loads {@link VaultEconomyAdapter}.
 */
public final class VaultBridge {

  /**
   * The Vault API class whose presence means there is an economy API to hook up to.
   */
  static final String ECONOMY_CLASS = "net.milkbowl.vault.economy.Economy";

  /**
   * The class has no instances and holds only static factories.
   */
  private VaultBridge() {
  }

  /**
   * Returns an {@link EconomyPort} for the current server.
   */
  public static EconomyPort economy(PluginLog log) {
    // The lookup uses this class's own loader, the same one that loads VaultEconomyAdapter.
    return economy(() -> apiPresent(VaultBridge.class.getClassLoader()), log);
  }

  /**
   * Chooses the economy from whether the Vault API is present, without loading any Vault class.
   */
  static EconomyPort economy(
          BooleanSupplier vaultApiPresent, PluginLog log) {
    Objects.requireNonNull(vaultApiPresent, "vaultApiPresent");
    Objects.requireNonNull(log, "log");

    // This warning is logged on every call that finds the API absent.
    if (!vaultApiPresent.getAsBoolean()) {
      log.warn(
              "Vault is not installed, so this server has no economy: fees, retainers, fines and escrow are"
            + " unavailable and the commands that need them will say so."
            + " Install Vault together with an economy plugin such as EssentialsX to turn money features on.");
      return new UnavailableEconomy();
    }
    // VaultEconomyAdapter is referenced only inside Adapter. That nested class is loaded only when
    // this line runs, and this line is reached only when the API is present.
    return Adapter.over(log);
  }

  /**
   * Looks the API class up through {@code loader} without initializing it; a missing or broken
   * class counts as absent.
   */
  static boolean apiPresent(ClassLoader loader) {
    Objects.requireNonNull(loader, "loader");
    try {
      // With initialize false the class is located but its static initializer does not run.
      Class.forName(ECONOMY_CLASS, false, loader);
      return true;
    } catch (ClassNotFoundException | LinkageError absent) {
      // LinkageError covers a class that is found but cannot be linked. Such a class counts as
      // absent, and the plugin falls back to UnavailableEconomy instead of failing.
      return false;
    }
  }

  /**
   * Holds the only reference to {@link VaultEconomyAdapter}, so it is loaded only when the API is
   * present.
   */
  private static final class Adapter {

    static EconomyPort over(PluginLog log) {
      return new VaultEconomyAdapter(log);
    }
  }
}
