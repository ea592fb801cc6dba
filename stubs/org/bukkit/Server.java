// Stand-in for a Bukkit server: loads the plug-in that plugin.yml names and reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

    final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final Set<String> commands;

    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.println("[CONSOLE] " + message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        new Server(new File("."), System.out).run(new BufferedReader(new InputStreamReader(System.in)));
    }

    // starts the plug-in with its data folder <root>/plugins/<name>/
    public Server(File root, PrintStream out) throws ReflectiveOperationException {
        Bukkit.server = this;
        this.out = out;
        YamlConfiguration description = YamlConfiguration.loadConfiguration(new InputStreamReader(Server.class.getResourceAsStream("/plugin.yml")));
        commands = description.getConfigurationSection("commands").getKeys(false);
        File dataFolder = new File(root, "plugins/" + description.getString("name"));
        dataFolder.mkdirs();
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getConstructor().newInstance();
        plugin.init(description.getString("name"), dataFolder);
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void run(BufferedReader in) throws Exception {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.split(" ", 4);
            if (line.startsWith("/")) {
                command(console, line);
            } else if (words[0].equals("join") && words.length > 2) {
                Player player = players.computeIfAbsent(words[1], name -> new Player(name, out));
                player.world = worlds.computeIfAbsent(words[2], World::new);
                player.displayName = words.length > 3 ? words[3] : words[1];
            } else if (words[0].equals("perm") && words.length > 2 && players.containsKey(words[1])) {
                players.get(words[1]).permissions.add(words[2]);
            } else if (words[0].endsWith(":") && players.containsKey(words[0].replace(":", ""))) {
                Player player = players.get(words[0].replace(":", ""));
                String text = line.substring(words[0].length()).trim();
                if (text.startsWith("/")) {
                    command(player, text);
                } else {
                    PlayerChatEvent event = new PlayerChatEvent(player, text);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) {
                        for (Player online : players.values()) {
                            // Here the line always reaches every player as <name> text. Bukkit
                            // instead uses the event's format with the display name.
                            online.sendMessage("<" + player.getName() + "> " + text);
                        }
                    }
                }
            }
        }
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ");
        if (commands.contains(words[0])) {
            // The return value of onCommand is ignored here, whereas Bukkit sends the usage text
            // from plugin.yml when it is false.
            plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }
}
