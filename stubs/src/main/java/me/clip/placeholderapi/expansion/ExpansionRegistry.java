// Stand-in for the PlaceholderAPI API, written for ZendaLor's build.
package me.clip.placeholderapi.expansion;

/**
 * Where expansions land. The PlaceholderAPI plug-in registers its registry as a service; this is
 * how {@link PlaceholderExpansion#register()} finds it.
 */
public interface ExpansionRegistry {

    /** False when an expansion with the same identifier is already registered. */
    boolean register(PlaceholderExpansion expansion);

    /** False when this expansion was not registered. */
    boolean unregister(PlaceholderExpansion expansion);
}
