// Stand-in for the server's Bukkit API (not the real one): only what pixelArt calls.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);
}
