// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.plugin.lifecycle.event;

/** Something the server tells plug-ins at a point of its life. */
public interface LifecycleEvent {
}
