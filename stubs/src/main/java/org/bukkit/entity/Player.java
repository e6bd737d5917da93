// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** A player who is online. */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {

    @Override
    String getName();

    /** The locale the player's client uses. */
    Locale locale();
}
