// Stand-in for the Bukkit API: an online player; what it receives is printed as [<name>] <message>.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {

    public World world;
    public String displayName;
    public final Set<String> permissions = new HashSet<>();
    private final PrintStream out;

    public Player(String name, PrintStream out) {
        super(name);
        this.out = out;
    }

    public World getWorld() {
        return world;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean hasPermission(String permission) {
        // Only names added by perm count here; Bukkit also grants permissions through operator
        // status and plugin.yml defaults.
        return permissions.contains(permission);
    }

    public void sendMessage(String message) {
        out.println("[" + getName() + "] " + message);
    }
}
