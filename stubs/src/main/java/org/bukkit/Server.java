// Stand-in for the server's Bukkit API (not the real one): only what pixelArt calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new HashMap<>();

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void addPlayer(Player player) {
        players.put(player.getName().toLowerCase(), player);
    }

    /** The online player of that name, or null. */
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }
}
