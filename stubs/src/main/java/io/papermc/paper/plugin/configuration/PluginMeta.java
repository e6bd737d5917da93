// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** What a plug-in says of itself in its plugin.yml. */
public interface PluginMeta {

    String getName();

    String getVersion();

    /** The authors, in the order given; empty when none. */
    List<String> getAuthors();
}
