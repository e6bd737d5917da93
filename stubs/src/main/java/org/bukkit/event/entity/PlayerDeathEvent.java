// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.entity;

import java.util.List;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player died; listeners may change what is dropped. */
public class PlayerDeathEvent extends EntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final List<ItemStack> drops;

    /** @param drops what will drop; kept, not copied, so listeners' changes reach the server */
    public PlayerDeathEvent(Player player, List<ItemStack> drops) {
        super(player);
        this.drops = Objects.requireNonNull(drops, "drops");
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public Player getPlayer() {
        return getEntity();
    }

    public List<ItemStack> getDrops() {
        return drops;
    }
}
