// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** Who a command runs for: a player or the console. */
public interface CommandSender extends Audience, Permissible {

    String getName();
}
