// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.projectiles;

/** Whatever can launch a projectile. */
public interface ProjectileSource {
}
