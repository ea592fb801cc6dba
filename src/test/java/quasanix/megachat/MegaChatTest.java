package quasanix.megachat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MegaChatTest {

    /**
     * JUnit gives each test a new empty folder, so state is shared only between the run calls of
     * one test.
     */
    @TempDir
    File root;

    // starts the stand-in server on root, feeds it the console lines and returns what it printed
    String run(String... lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream uses UTF-8 with auto-flush so the § colour codes survive the round trip; the
        // lines are joined with newlines, and the server stops once the reader runs dry.
        new Server(root, new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return bytes.toString(StandardCharsets.UTF_8);
    }

    Path file(String name) {
        // file("") resolves to the plug-in's data folder itself, named after plugin.yml.
        return root.toPath().resolve("plugins/MegaChat/" + name);
    }

    void editConfig(String from, String to) throws Exception {
        // Replaces every occurrence of from; if the text is missing, the file is written back
        // unchanged.
        Files.writeString(file("config.yml"), Files.readString(file("config.yml")).replace(from, to));
    }

    @Test
    void startWritesDefaults() throws Exception {
        // With no lines, only the plug-in's start-up runs.
        run();
        String config = Files.readString(file("config.yml"));
        assertTrue(config.contains("config-version: 3"));
        assertTrue(config.contains("admin: '&4[&cAdmin&4] &c{NAME}&4:&c {MESSAGE}'"));
        assertTrue(Files.exists(file("changedprefixes.yml")));
    }

    @Test
    void olderConfigIsSavedAndWrittenAnew() throws Exception {
        // The data folder is made first so that the version-2 config already exists when the
        // plug-in starts.
        Files.createDirectories(file(""));
        Files.writeString(file("config.yml"), "config-version: 2\nmegachat:\n  options:\n    defaultworld: mine\n");
        run();
        assertTrue(Files.readString(file("old-config.yml")).contains("defaultworld: mine"));
        assertTrue(Files.readString(file("config.yml")).contains("config-version: 3"));

        Files.delete(file("old-config.yml"));
        // A folder in place of old-config.yml makes the backup fail, and the test expects
        // config.yml then to stay at version 2.
        Files.createDirectory(file("old-config.yml"));
        editConfig("config-version: 3", "config-version: 2");
        run();
        assertTrue(Files.readString(file("config.yml")).contains("config-version: 2"));
    }

    @Test
    void chatUsesWorldFormatAndReachesGroup() throws Exception {
        // Going by the expected text, alice's line (world, with permission) reaches bob in
        // world_nether but not carol in flat. Bob's line uses the Player format. Dave in mars gets
        // the Player format, and only he receives his line.
        String out = run("join alice world", "join bob world_nether", "join carol flat", "join dave mars",
                "perm alice megachat.world.admin", "alice: hello", "bob: hi", "dave: yo");
        assertEquals("[alice] §4[§cAdmin§4] §calice§4:§c hello\n"
                + "[bob] §4[§cAdmin§4] §calice§4:§c hello\n"
                + "[alice] §8[§7Player§8] §7bob§8:§7 hi\n"
                + "[bob] §8[§7Player§8] §7bob§8:§7 hi\n"
                + "[dave] §8[§7Player§8] §7dave§8:§7 yo\n", out);

        // This run starts a new server with no players, so dave must join again; with defaultworld
        // pointing at mars, his line only gives him the error.
        editConfig("defaultworld: world", "defaultworld: mars");
        assertEquals("[dave] §cAdmin made an error in MegaChat's config.yml! Notice him about this problem\n",
                run("join dave mars", "dave: yo"));
    }

    @Test
    void multiworldsystemOffUsesDefaultWorld() throws Exception {
        run();
        editConfig("multiworldsystem: true", "multiworldsystem: false");
        assertEquals("[carol] §8[§7Player§8] §7carol§8:§7 hi\n", run("join carol flat", "carol: hi"));
    }

    @Test
    void tellSendsPersonalMessage() throws Exception {
        String out = run("join alice world", "join bob flat", "/tell", "/tell bob", "/tell erin hi",
                "alice: /tell bob psst", "/tell alice hey there");
        assertEquals("[CONSOLE] §cUsage: /tell [Player] [MSG]\n"
                + "[CONSOLE] §cPlease write the message!\n"
                + "[CONSOLE] §cThis player is offline!\n"
                + "[bob] §7alice§f --> §aYou§2:§7 psst\n"
                + "[alice] §aMessage was succefully send!\n"
                + "[alice] §cCONSOLE§f --> §aYou§2:§c hey there\n"
                + "[CONSOLE] §aMessage was succefully send!\n", out);

        editConfig("personalmessages: true", "personalmessages: false");
        // With personal messages off, /tell prints nothing at all, not even the unknown-command
        // text.
        assertEquals("", run("join bob flat", "/tell bob hi"));
    }

    @Test
    void adminprefixIsStoredAndUsed() throws Exception {
        // Going by the expected text, two arguments give the usage text, mars and king are
        // rejected, and the valid call prints nothing. Bob then gets the admin format without
        // holding the permission.
        String out = run("/adminprefix world admin", "/adminprefix mars admin bob", "/adminprefix world king bob",
                "/adminprefix world admin bob", "join bob world", "bob: hi");
        assertEquals("[CONSOLE] §cUsage: /adminprefix [WorldPrefixes] [Prefix] [Player]\n"
                + "[CONSOLE] §cInvalid world!\n"
                + "[CONSOLE] §cInvalid prefix!\n"
                + "[bob] §4[§cAdmin§4] §cbob§4:§c hi\n", out);

        String admin = "§4[§cAdmin§4] §cbob§4:§c hi\n";
        // A later run still uses the stored prefix. Carol has no permissions, so her attempt to
        // reset it changes nothing and prints nothing.
        assertEquals("[bob] " + admin + "[carol] " + admin,
                run("join bob world", "join carol world", "carol: /adminprefix world default bob", "bob: hi"));
    }
}
