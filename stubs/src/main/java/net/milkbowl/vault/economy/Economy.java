// Stand-in for the Vault API, written for ZendaLor's build.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy another plug-in provides through the ServicesManager. */
public interface Economy {

    boolean isEnabled();

    String getName();

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    /** The amount as the economy writes money, e.g. {@code $1,250.00}. */
    String format(double amount);
}
