// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.vehicle;

import java.util.Objects;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An entity gets into a vehicle; cancelled, it stays out. */
public class VehicleEnterEvent extends Event implements Cancellable {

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

    private final Vehicle vehicle;
    private final Entity entered;

    /**
     * In Bukkit this event is a VehicleEvent, which supplies the vehicle; this stub extends Event
     * directly, so it is not a VehicleEvent.
     */
    public VehicleEnterEvent(Vehicle vehicle, Entity entered) {
        this.vehicle = Objects.requireNonNull(vehicle, "vehicle");
        this.entered = Objects.requireNonNull(entered, "entered");
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Entity getEntered() {
        return entered;
    }
}
