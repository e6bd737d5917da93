// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.entity;

import java.util.Objects;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** Something that happened to an entity. */
public abstract class EntityEvent extends Event {

    protected final Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = Objects.requireNonNull(entity, "entity");
    }

    public Entity getEntity() {
        return entity;
    }
}
