// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** An entity with health, able to shoot. */
public interface LivingEntity extends Entity, ProjectileSource {
}
