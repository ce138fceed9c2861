// Stand-in for the Bukkit API: fired before a player's held slot moves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private final int newSlot;
    private boolean cancelled;

    /**
     * Unlike Bukkit's, takes no previous slot, only the new one.
     */
    public PlayerItemHeldEvent(Player player, int newSlot) {
        super(player);
        this.newSlot = newSlot;
    }

    public int getNewSlot() {
        return newSlot;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
