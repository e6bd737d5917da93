// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the "Vault" plug-in a server would have.
package standin.vault;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers an in-memory economy as the Economy service. */
public final class VaultPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(Economy.class, new MemoryEconomy(), this, ServicePriority.Normal);
    }
}
