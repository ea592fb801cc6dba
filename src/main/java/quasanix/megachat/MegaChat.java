/*
 * Formats player chat with per-world prefix templates chosen by permission, and lets each line
 * reach only the speaker's world or worlds grouped with it. It also provides a /tell private
 * message and an /adminprefix command that pins a prefix to a player. onEnable must run first: it
 * writes config.yml and changedprefixes.yml if they are absent, loads both into the fields that
 * the command and chat handlers read, and replaces an outdated config. Templates hold {NAME} and
 * {MESSAGE} placeholders and &-color codes, which fm turns into section-sign codes before sending.
 * Pinned prefixes are kept in changedprefixes.yml under each player's UUID.
 */
package quasanix.megachat;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class MegaChat extends JavaPlugin implements Listener {

    /**
     * Set in onEnable before any file is made, because the static makeConfig and makePrefixFile
     * resolve the data folder through it and would fail on null otherwise.
     */
    private static MegaChat instance;

    /**
     * Assigned only when the stored config-version differs from CFG_VER; it is the backup target
     * for the replaced config.
     */
    File oldConfigFile;
    File configFile;
    FileConfiguration config;
    File prefixFile;
    FileConfiguration prefixConfig;

    /**
     * Version written into a fresh config.yml; on enable, a loaded config whose config-version
     * differs is backed up and regenerated, and a missing key reads as 0, so it counts as
     * different.
     */
    static int CFG_VER = 3;

    public void onEnable() {
        getLogger().info("---------MegaChat---------");
        getLogger().info("Author: Kestrel; Version: 0.5 BETA");
        getLogger().info("Load config...");

        instance = this;
        try {
            // Both files are created before they are loaded below, so a first start reads the
            // generated defaults rather than an empty configuration; an IOException is swallowed
            // and loading goes on with whatever exists.
            makeConfig();
        } catch (IOException ex) {

        }
        try {
            makePrefixFile();
        } catch (IOException ex) {

        }

        configFile = new File(instance.getDataFolder(), "config.yml");
        config = YamlConfiguration.loadConfiguration(configFile);

        prefixFile = new File(instance.getDataFolder(), "changedprefixes.yml");
        prefixConfig = YamlConfiguration.loadConfiguration(prefixFile);

        // Example: a file written with version 2 gives 2 != 3, so it is copied to old-config.yml,
        // deleted and rebuilt.
        if (config.getInt("config-version") != CFG_VER) {
            getLogger().log(Level.WARNING, "Oops... There is a new version of config: v.{0} and your version: v.{1}! Old config will be saved to old-config.yml!", new Object[]{CFG_VER, config.getInt("config-version")});
            oldConfigFile = new File(instance.getDataFolder(), "old-config.yml");
            try {
                config.save(oldConfigFile);
                getLogger().warning("old-config.yml succefully created!");
                // Deleting first is required because makeConfig writes only when config.yml is
                // absent; the reload below then picks up the new defaults. If the backup save
                // throws, none of this runs and the old file stays.
                configFile.delete();
                getLogger().warning("config.yml deleted!");
                try {
                    makeConfig();
                } catch (IOException ex) {

                }
                getLogger().warning("config.yml recreated!");
                config = YamlConfiguration.loadConfiguration(configFile);
            } catch (IOException ex) {
                getLogger().log(Level.WARNING, "old-config.yml could not be saved, config.yml is kept!", ex);
            }
        }
        getLogger().info("Success!");

        getLogger().info("Register events...");
        // Registers onChat for chat events; without this call chat lines would not be reformatted.
        Bukkit.getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("Success!");

        getLogger().info("Plugin was enabled succefully!");
        getLogger().info("---------MegaChat---------");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        // With personal messages disabled, the tell command does nothing and still returns true,
        // so the sender gets no usage text.
        if (cmd.getName().equalsIgnoreCase("tell") && config.getBoolean("megachat.options.personalmessages")) {
            if (args.length == 0) {
                sender.sendMessage(fm(config.getString("megachat.msg.tell.args")));
                return true;
            } else if (args.length == 1) {
                sender.sendMessage(fm(config.getString("megachat.msg.tell.nomsg")));
                return true;
            }
            // args[0] is the target name and every later argument is message text.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            if (!target.isOnline()) {
                sender.sendMessage(fm(config.getString("megachat.msg.tell.offline")));
                return true;
            }

            Player targetPlayer = (Player) target;

            String prefix = null;

            // "default" applies to everyone; a permitted key overrides it
            for (String key : config.getConfigurationSection("megachat.personalmessage").getKeys(false)) {
                // Keys are visited in the order the section returns them, and the last match wins.
                // With keys in file order default, moderator, admin, a sender holding both
                // permissions gets admin. With no default key and no permission, prefix stays null
                // and nothing is sent, not even a reply.
                if ("default".equals(key)) {
                    prefix = key;
                } else {
                    if (sender.hasPermission("megachat.personalmessage." + key)) {
                        prefix = key;
                    }
                }
            }

            if (prefix != null) {
                String name = null;
                // Console and other non-player senders have no display name, so they fall back to
                // getName even with use-displayname on.
                if (config.getBoolean("megachat.options.use-displayname")) {
                    if (sender instanceof Player) {
                        name = ((Player) sender).getDisplayName();
                    } else {
                        name = sender.getName();
                    }

                } else {
                    name = sender.getName();
                }
                // Example: /tell Alex see you soon gives args [Alex, see, you, soon] and the
                // message "see you soon". quoteReplacement keeps $ and \ in the text from being
                // read as group references.
                String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                targetPlayer.sendMessage(fm(config.getString("megachat.personalmessage."
                        + prefix).replaceAll("\\{NAME\\}", name).replaceAll("\\{MESSAGE\\}", Matcher.quoteReplacement(message))));
                sender.sendMessage(fm(config.getString("megachat.msg.tell.success")));
            }

        }

        // Argument order is world section, prefix key, player name, and both keys must exist under
        // megachat.worlds before anything is stored. A sender without the permission gets no
        // reply.
        if (cmd.getName().equalsIgnoreCase("adminprefix")) {
            if (sender.hasPermission("megachat.adminprefix")) {
                if (args.length < 3) {
                    sender.sendMessage(fm(config.getString("megachat.msg.adminprefix.args")));
                    return true;
                }

                if (!config.contains("megachat.worlds." + args[0])) {
                    sender.sendMessage(fm(config.getString("megachat.msg.adminprefix.invalidWorld")));
                    return true;
                }

                if (!config.contains("megachat.worlds." + args[0] + "." + args[1])) {
                    sender.sendMessage(fm(config.getString("megachat.msg.adminprefix.invalidPrefix")));
                    return true;
                }

                // Example: /adminprefix flat flattywood Alex stores Alex's UUID with world flat
                // and prefix flattywood, and onChat applies it whenever Alex's resolved world is
                // flat. If the save fails, the change stays in memory, where onChat still reads
                // it.
                OfflinePlayer offline = Bukkit.getOfflinePlayer(args[2]);

                prefixConfig.set(offline.getUniqueId().toString() + ".world", args[0]);
                prefixConfig.set(offline.getUniqueId().toString() + ".prefix", args[1]);
                try {
                    prefixConfig.save(prefixFile);
                } catch (IOException ex) {

                }
            }

        }

        return true;
    }

    /**
     * Writes the full default config only when config.yml is missing, and leaves an existing file
     * untouched. The addDefault entries become real values in the saved file because copyDefaults
     * is switched on before save.
     */
    public static void makeConfig() throws IOException {
        File file = new File(instance.getDataFolder(), "config.yml");
        if (!file.exists()) {
            FileConfiguration cnfg = YamlConfiguration.loadConfiguration(file);

            cnfg.addDefault("comments.megachat.WHAT", "Here you can get comments for functions");
            cnfg.addDefault("comments.megachat.options.defaultworld", "World's prefix that using on unknown world");
            cnfg.addDefault("comments.megachat.options.multiworldsystem", "Using prefix for currently world.");
            cnfg.addDefault("comments.megachat.options.use-displayname", "Showing a custom name whitch was set by essentials or something else.");
            cnfg.addDefault("comments.megachat.options.personalmessages", "Enabling PM");

            // Each world section maps a prefix key to a template; onChat checks the key as the
            // permission megachat.<world>.<key>, and the key default needs no permission.
            cnfg.addDefault("megachat.worlds.world.default", "&8[&7Player&8] &7{NAME}&8:&7 {MESSAGE}");
            cnfg.addDefault("megachat.worlds.world.moderator", "&9[&3Moderator&9] &3{NAME}&9:&3 {MESSAGE}");
            cnfg.addDefault("megachat.worlds.world.admin", "&4[&cAdmin&4] &c{NAME}&4:&c {MESSAGE}");

            cnfg.addDefault("megachat.worlds.flat.default", "&8[&7Flat player&8] &7{NAME}&8:&7 {MESSAGE}");
            cnfg.addDefault("megachat.worlds.flat.flattywood", "&6[&eFlattywood&6] &e{NAME}&6:&e {MESSAGE}");
            cnfg.addDefault("megachat.worlds.flat.moderator", "&9[&3Flat moderator&9] &3{NAME}&9:&3 {MESSAGE}");
            cnfg.addDefault("megachat.worlds.flat.admin", "&4[&cFlat admin&4] &c{NAME}&4:&c {MESSAGE}");

            cnfg.addDefault("megachat.worlds.skywars.default", "&8[&7Player&8] &7{NAME}&8:&7 {MESSAGE}");
            cnfg.addDefault("megachat.worlds.skywars.pro", "&6[&ePro&6] &e{NAME}&6:&e {MESSAGE}");
            cnfg.addDefault("megachat.worlds.skywars.moderator", "&9[&3Moderator&9] &3{NAME}&9:&3 {MESSAGE}");
            cnfg.addDefault("megachat.worlds.skywars.admin", "&4[&cAdmin&4] &c{NAME}&4:&c {MESSAGE}");

            // Personal message templates are chosen through megachat.personalmessage.<key>
            // permissions, in the same way as world prefixes.
            cnfg.addDefault("megachat.personalmessage.default", "&7{NAME}&f --> &aYou&2:&7 {MESSAGE}");
            cnfg.addDefault("megachat.personalmessage.moderator", "&3{NAME}&f --> &aYou&2:&3 {MESSAGE}");
            cnfg.addDefault("megachat.personalmessage.admin", "&c{NAME}&f --> &aYou&2:&c {MESSAGE}");

            cnfg.addDefault("megachat.options.defaultworld", "world");
            cnfg.addDefault("megachat.options.multiworldsystem", true);
            cnfg.addDefault("megachat.options.use-displayname", false);
            cnfg.addDefault("megachat.options.personalmessages", true);

            // Each groups entry is a comma-separated world list split without trimming, so a space
            // after a comma becomes part of the next world name.
            cnfg.addDefault("megachat.groups.group1", "world,world_nether,world_the_end");

            cnfg.addDefault("megachat.msg.tell.args", "&cUsage: /tell [Player] [MSG]");
            cnfg.addDefault("megachat.msg.tell.offline", "&cThis player is offline!");
            cnfg.addDefault("megachat.msg.tell.nomsg", "&cPlease write the message!");
            cnfg.addDefault("megachat.msg.tell.success", "&aMessage was succefully send!");

            cnfg.addDefault("megachat.msg.adminprefix.args", "&cUsage: /adminprefix [WorldPrefixes] [Prefix] [Player]");
            cnfg.addDefault("megachat.msg.adminprefix.invalidPrefix", "&cInvalid prefix!");
            cnfg.addDefault("megachat.msg.adminprefix.invalidWorld", "&cInvalid world!");

            cnfg.addDefault("config-version", CFG_VER);

            cnfg.options().copyDefaults(true);
            cnfg.save(file);
        }
    }

    /**
     * Creates an empty changedprefixes.yml when missing, so the load in onEnable and the save in
     * /adminprefix have a file.
     */
    public static void makePrefixFile() throws IOException {
        File file = new File(instance.getDataFolder(), "changedprefixes.yml");
        if (!file.exists()) {
            FileConfiguration cnfg = YamlConfiguration.loadConfiguration(file);

            cnfg.options().copyDefaults(true);
            cnfg.save(file);
        }
    }

    @EventHandler
    public void onChat(PlayerChatEvent e) {
        Player player = e.getPlayer();
        World w = player.getWorld();
        String ws = w.getName();
        String prefix = null;
        boolean found = false;
        boolean error = false;
        // The first branch uses the speaker's own world section when multiworld is on and that
        // section exists. Otherwise the defaultworld section is used and ws is switched to it, so
        // the template lookup below reads that section. If neither applies, error is set.
        if (ws != null && config.getBoolean("megachat.options.multiworldsystem") && config.contains("megachat.worlds." + ws)) {
            // As in /tell, the last matching key wins and default matches without a permission.
            for (String key : config.getConfigurationSection("megachat.worlds." + ws).getKeys(false)) {
                if ("default".equals(key)) {
                    prefix = key;
                    found = true;
                } else {
                    if (player.hasPermission("megachat." + ws + "." + key)) {
                        prefix = key;
                        found = true;
                    }
                }
            }
        } else if (config.getString("megachat.options.defaultworld") != null) {
            String defaultWorld = config.getString("megachat.options.defaultworld");
            if (config.contains("megachat.worlds." + defaultWorld)) {
                for (String key : config.getConfigurationSection("megachat.worlds." + defaultWorld).getKeys(false)) {
                    if ("default".equals(key)) {
                        prefix = key;
                        found = true;
                    } else {
                        if (player.hasPermission("megachat." + defaultWorld + "." + key)) {
                            prefix = key;
                            found = true;
                        }
                    }
                }
                ws = defaultWorld;
            } else {
                error = true;
            }
        } else {
            error = true;
        }

        // The event is always cancelled and the plugin sends the formatted lines itself. A player
        // whose prefix search finds nothing sends nothing at all.
        e.setCancelled(true);
        if (error) {
            player.sendMessage(fm("&cAdmin made an error in MegaChat's config.yml! Notice him about this problem"));
        } else if (found) {
            // A pinned prefix replaces the permission-chosen one only when its stored world equals
            // the resolved ws, which is the defaultworld name when the fallback branch ran.
            if (ws.equals(prefixConfig.getString(player.getUniqueId().toString() + ".world"))) {
                prefix = prefixConfig.getString(player.getUniqueId().toString() + ".prefix");
            }
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                boolean pass = false;

                // worlds listed in the same group share chat
                for (String key : config.getKeys(true)) {
                    // getKeys(true) lists every nested path, and the filter below skips all but
                    // the megachat.groups. entries. Example: with group1 =
                    // world,world_nether,world_the_end, a speaker in world_nether reaches a
                    // listener in world.
                    if (pass) {
                        break;
                    } else {
                        if (!key.contains("megachat.groups.")) {
                            continue;
                        }
                        List<String> worlds = Arrays.asList(config.getString(key).split(","));
                        if (worlds.contains(onlinePlayer.getWorld().getName()) && worlds.contains(w.getName())) {
                            pass = true;
                            break;
                        }
                    }
                }
                // Without a group match, delivery needs the listener's World to be the same object
                // as the speaker's; this test uses the real world w, not the fallback name ws.
                if (pass || onlinePlayer.getWorld() == w) {
                    String name = null;
                    if (config.getBoolean("megachat.options.use-displayname")) {
                        name = player.getDisplayName();
                    } else {
                        name = player.getName();
                    }
                    // {NAME} is filled in before fm and {MESSAGE} after it, so & in a name becomes
                    // a color code while & in a chat message stays literal. Backslashes are
                    // stripped from the message first.
                    onlinePlayer.sendMessage(fm(config.getString("megachat.worlds."
                            + ws + "." + prefix).replaceAll("\\{NAME\\}", name))
                            .replaceAll("\\{MESSAGE\\}", Matcher.quoteReplacement(e.getMessage().replaceAll("\\\\", ""))));

                }
            }
        }
    }

    /**
     * Turns every & into §, the marker Minecraft clients read as a color or format code; for
     * example &cAdmin becomes §cAdmin.
     */
    public String fm(String string) {
        return string.replaceAll("&", "§");
    }

}
