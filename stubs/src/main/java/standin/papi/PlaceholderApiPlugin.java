// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the "PlaceholderAPI" plug-in a server would have.
package standin.papi;

import me.clip.placeholderapi.expansion.ExpansionRegistry;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Offers the expansion registry, where expansions register and placeholders are filled. */
public final class PlaceholderApiPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(ExpansionRegistry.class, new PlaceholderRegistry(), this,
                ServicePriority.Normal);
    }
}
