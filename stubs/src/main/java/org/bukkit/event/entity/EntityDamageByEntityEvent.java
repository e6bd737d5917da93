// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.entity;

import java.util.Objects;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** One entity hurts another; the damager may be a projectile. */
public class EntityDamageByEntityEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    private final Entity damager;

    /**
     * Bukkit's event extends EntityDamageEvent and carries a damage amount and cause; this stub
     * holds only the two entities.
     */
    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        super(damagee);
        this.damager = Objects.requireNonNull(damager, "damager");
    }

    public Entity getDamager() {
        return damager;
    }
}
