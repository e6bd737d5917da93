// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
