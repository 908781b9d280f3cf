// Stand-in for the server's Bukkit API (not the real one): only what pixelArt calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    Location getLocation();
}
