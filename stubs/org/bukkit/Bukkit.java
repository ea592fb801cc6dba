// Stand-in for the Bukkit API: the static door to the running stand-in server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {

    /**
     * Each Server replaces it; Bukkit.setServer refuses a second.
     */
    static Server server;

    public static Server getServer() {
        return server;
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        Player player = server.players.get(name);
        return player != null ? player : new OfflinePlayer(name);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values();
    }
}
