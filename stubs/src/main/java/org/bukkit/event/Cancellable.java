// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event;

/** An event a listener can call off. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
