// Stand-in for the server's Bukkit API (not the real one): only what pixelArt calls.
package org.bukkit;

import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server newServer) {
        server = newServer;
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }
}
