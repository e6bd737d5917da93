// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A lifecycle event that hands out a registrar; fired again on each reload. */
public interface ReloadableRegistrarEvent<R> extends LifecycleEvent {

    R registrar();
}
