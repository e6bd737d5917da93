// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;
import org.jspecify.annotations.Nullable;

/** An arrow, snowball or the like. */
public interface Projectile extends Entity {

    @Nullable ProjectileSource getShooter();
}
