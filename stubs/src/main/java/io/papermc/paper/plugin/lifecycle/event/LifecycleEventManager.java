// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Where an owner (a plug-in) registers its lifecycle handlers. */
public interface LifecycleEventManager<O> {

    /** The handler runs each time the server fires an event of this type. */
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E> type,
                                                         LifecycleEventHandler<? super E> handler);
}
