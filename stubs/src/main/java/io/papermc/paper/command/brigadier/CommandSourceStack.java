// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** Who runs a command, and from where. */
public interface CommandSourceStack {

    CommandSender getSender();

    /** Where the command runs: the player's position, or the main world's spawn for the console. */
    Location getLocation();
}
