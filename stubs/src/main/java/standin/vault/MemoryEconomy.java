// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the economy behind the "Vault" stand-in.
package standin.vault;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/** Balances in memory, in dollars and cents; every account starts at nothing. */
public final class MemoryEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public boolean isEnabled() {
        // Always reports the economy as enabled with a fixed true, whereas Vault's Economy
        // contract has this report whether the backing economy plugin is currently enabled.
        return true;
    }

    @Override
    public String getName() {
        return "StandinEconomy";
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        Objects.requireNonNull(player, "player");
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        if (balance < amount) {
            return new EconomyResponse(balance, ResponseType.FAILURE, "Insufficient funds");
        }
        double after = cents(balance - amount);
        balances.put(player.getUniqueId(), after);
        return new EconomyResponse(after, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        Objects.requireNonNull(player, "player");
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(balance, ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        double after = cents(balance + amount);
        balances.put(player.getUniqueId(), after);
        return new EconomyResponse(after, ResponseType.SUCCESS, null);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.US, "$%,.2f", amount);
    }

    private static double cents(double amount) {
        return Math.round(amount * 100.0) / 100.0;
    }
}
