package com.Welbetix.PlayerLeaderBoards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each test loads the plugin from plugin.yml in the stand-in server of stubs/ and acts through it. */
class PlayerLeaderBoardsTest {
    @TempDir
    Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    private void start() throws Exception {
        output.reset();
        server = new StandInServer(folder.toFile(), null, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Does each line in the server and returns what it printed. */
    private String run(String... lines) {
        // Cleared first so the returned text holds only this call's lines, not the enable log or
        // an earlier run's output.
        output.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    private Path data(String file) {
        return folder.resolve("plugins/PlayerLeaderBoards/" + file);
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void enableCreatesConfigAndDataFiles() throws Exception {
        start();
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("PlayerLeaderBoards has been enabled!"));
        for (String file : List.of("config.yml", "kills.yml", "playtime.yml", "messages.yml", "hologram_locations.yml")) {
            assertTrue(Files.exists(data(file)), file);
        }
    }

    @Test
    void killByPlayerCountsAndRebuildsBoard() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice /spawnkillshologram");
        // die Alice has no killer, and Alice still shows 1 kill, so such a death counts nothing;
        // tick 1 lets tasks due on the next tick run before the stands are read.
        run("kill Alice Bob", "die Alice", "tick 1");
        String stands = run("stands");
        assertTrue(stands.contains("#1 Alice - 1 kills"), stands);
        assertTrue(stands.contains("#2 Bob - 0 kills"), stands);
    }

    @Test
    void playtimeAddsSessionsToSavedTotal() throws Exception {
        Files.createDirectories(data(""));
        // 3,725,000 ms is 3725 s, that is 62 min 5 s, which the board shows as 1h 2m with the
        // seconds dropped.
        Files.writeString(data("playtime.yml"), uuid("Alice") + ":3725000\n");
        start();
        run("join Alice", "join Bob", "Alice /spawnplaytimehologram");
        assertTrue(run("stands").contains("#1 Alice - 1h 2m"));
        Thread.sleep(20);
        run("quit Alice", "tick 1");
        String stands = run("stands");
        assertTrue(stands.contains("#1 Alice - 1h 2m") && stands.contains("#2 Bob - 0m"), stands);
        // Bob is still online at the stop, and his session counts too.
        run("stop");
        String saved = Files.readString(data("playtime.yml"));
        long total = Long.parseLong(saved.split(uuid("Alice") + ":")[1].trim().split("\\s")[0]);
        assertTrue(total > 3725000, "total " + total);
        assertFalse(saved.contains(uuid("Bob") + ":0"), saved);
    }

    @Test
    void chatCountsAndRebuildsBoardOnServerThread() throws Exception {
        start();
        run("join Alice", "Alice /spawnmessageshologram", "chat Alice hello there");
        assertTrue(run("stands").contains("#1 Alice - 0 messages"));
        // Right after the chat line the board still shows 0, and the 1 appears only after two
        // ticks, so the count reaches the board through the scheduler.
        run("tick 2");
        assertTrue(run("stands").contains("#1 Alice - 1 messages"));
    }

    @Test
    void joinSeedsZeroOnAllCounts() throws Exception {
        start();
        // The 5-minute autosave writes the seeded zeros. A stop would also save the live session.
        run("join Alice", "tick 6000");
        for (String file : List.of("kills.yml", "playtime.yml", "messages.yml")) {
            assertEquals(uuid("Alice") + ":0", Files.readString(data(file)).trim(), file);
        }
    }

    @Test
    void spawnCommandsBuildBoardsAboveThePlayerAndSaveAtOnce() throws Exception {
        start();
        run("join Alice", "join Bob", "kill Alice Bob", "chat Alice hi");
        // Players join at 0 64 0, so the kills board goes there, and each tp moves Alice 100
        // blocks on before the next spawn command.
        String said = run("Alice /spawnkillshologram", "tp Alice 100 64 0", "Alice /spawnplaytimehologram",
                "tp Alice 200 64 0", "Alice /spawnmessageshologram");
        assertTrue(said.contains("to Alice: Kills leaderboard hologram spawned!"), said);
        String stands = run("stands");
        // Each title sits 3 above Alice's feet, at 67.0, and each row is 0.3 lower: 66.7 for #1
        // and 66.4 for #2. Playtime rows are matched by rank only, because session times vary.
        for (String line : List.of("world, 0.0 67.0 0.0, ≡ TOP KILLS ≡", "world, 0.0 66.7 0.0, #1 Alice - 1 kills",
                "world, 0.0 66.4 0.0, #2 Bob - 0 kills", "world, 100.0 67.0 0.0, ≡ TOP PLAYTIME ≡",
                "world, 100.0 66.7 0.0, #1 ", "world, 100.0 66.4 0.0, #2 ", "world, 200.0 67.0 0.0, ≡ TOP MESSAGES ≡",
                "world, 200.0 66.7 0.0, #1 Alice - 1 messages", "world, 200.0 66.4 0.0, #2 Bob - 0 messages")) {
            assertTrue(stands.contains(line), line + " in\n" + stands);
        }
        assertEquals("kills:world,0.0,67.0,0.0,0.0,0.0\nplaytime:world,100.0,67.0,0.0,0.0,0.0\n"
                + "messages:world,200.0,67.0,0.0,0.0,0.0\n", Files.readString(data("hologram_locations.yml")));
    }

    @Test
    void removeHologramsKeepsLocationsAndNextKillBringsBoardBack() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice /spawnkillshologram");
        assertTrue(run("Alice /removeholograms").contains("All holograms removed!"));
        // The world is empty but the saved location stays, so after the next kill one tick brings
        // the kills board back where it was.
        assertEquals("", run("stands"));
        assertTrue(Files.readString(data("hologram_locations.yml")).startsWith("kills:world,0.0,67.0,0.0"));
        run("kill Alice Bob", "tick 1");
        assertTrue(run("stands").contains("#1 Alice - 1 kills"));
    }

    @Test
    void cleanupNearPlayerRemovesOnlyUntrackedLookAlikes() throws Exception {
        start();
        run("join Alice", "Alice /spawnkillshologram", "stand 20 64 0 #1 Ghost - 5 kills", "stand 150 64 0 #1 Far - 5 kills");
        // Ghost, 20 blocks off, is inside the 100-block radius and goes; Far, at 150, is outside
        // and stays, and the board's own lines stay although they look alike.
        assertTrue(run("Alice /cleanuporphanedholograms").contains("Removed 1 orphaned holograms within 100 blocks."));
        String stands = run("stands");
        assertFalse(stands.contains("Ghost"));
        assertTrue(stands.contains("Far") && stands.contains("TOP KILLS") && stands.contains("#1 Alice - 0 kills"), stands);
    }

    @Test
    void globalCleanupIsForOpsAndSparesLiveBoards() throws Exception {
        start();
        run("join Alice", "join Bob", "op Alice", "Alice /spawnkillshologram",
                "stand 20 64 0 #1 Ghost - 5 kills", "stand 5000 64 0 #2 Far - 3 kills");
        // Bob is not an op, so he gets no reply and all 5 stands remain: the title, rows for Alice
        // and Bob, Ghost and Far.
        assertEquals("", run("Bob /cleanuporphanedhologramsglobal"));
        assertEquals(5, run("stands").lines().count());
        assertTrue(run("Alice /cleanuporphanedhologramsglobal")
                .contains("Global cleanup complete! Total removed: 2 orphaned holograms."));
        String stands = run("stands");
        assertEquals(3, stands.lines().count(), stands);
        assertFalse(stands.contains("Ghost") || stands.contains("Far"));
    }

    @Test
    void leaderboardShowsEachTypeHighestFirstOrHelp() throws Exception {
        Files.createDirectories(data(""));
        // Alice's saved 1h 2m and Bob's 300,000 ms, which is 5m, fix the playtime order, since the
        // sessions here last only milliseconds.
        Files.writeString(data("playtime.yml"), uuid("Alice") + ":3725000\n" + uuid("Bob") + ":300000\n");
        start();
        // Alice kills Bob and Carol and Carol kills Bob, giving kills 2, 1, 0; Bob chats twice and
        // Carol once, so messages rank Bob, Carol, Alice.
        run("join Alice", "join Bob", "join Carol", "kill Alice Bob", "kill Alice Carol", "kill Carol Bob",
                "chat Bob a", "chat Bob b", "chat Carol c");
        assertEquals("to Alice: ≡≡≡ TOP KILLS ≡≡≡\nto Alice: #1 Alice - 2 kills\nto Alice: #2 Carol - 1 kills\n"
                + "to Alice: #3 Bob - 0 kills\n", run("Alice /leaderboard kills"));
        assertEquals("to Alice: ≡≡≡ TOP PLAYTIME ≡≡≡\nto Alice: #1 Alice - 1h 2m\nto Alice: #2 Bob - 5m\n"
                + "to Alice: #3 Carol - 0m\n", run("Alice /leaderboard playtime"));
        assertEquals("to Alice: ≡≡≡ TOP MESSAGES ≡≡≡\nto Alice: #1 Bob - 2 messages\nto Alice: #2 Carol - 1 messages\n"
                + "to Alice: #3 Alice - 0 messages\n", run("Alice /leaderboard MESSAGES"));
        String help = run("Alice /leaderboard");
        assertTrue(help.startsWith("to Alice: ≡≡≡ LEADERBOARD HELP ≡≡≡\n") && help.contains("/leaderboard playtime"), help);
        assertEquals(help, run("Alice /leaderboard deaths"));
    }

    @Test
    void leaderboardShowsOnlyTopTen() throws Exception {
        start();
        for (int i = 1; i <= 11; i++) {
            run("join P" + i);
            for (int j = 0; j < i; j++) {
                run("chat P" + i + " hi");
            }
        }
        String board = run("P1 /leaderboard messages");
        assertEquals(11, board.lines().count(), board);
        assertTrue(board.contains("#1 P11 - 11 messages") && board.contains("#10 P2 - 2 messages"), board);
        // The heading plus ten rows make 11 lines, and 'P1 - ' matches only P1's own row, since
        // P10 and P11 have a digit before the space.
        assertFalse(board.contains("P1 - "), board);
    }

    @Test
    void consoleIsRefused() throws Exception {
        start();
        assertEquals("to CONSOLE: This command can only be used by players!\n", run("console /spawnkillshologram"));
    }

    @Test
    void disableSavesAndRestartBringsBoardsBack() throws Exception {
        start();
        run("join Alice", "join Bob", "kill Alice Bob", "chat Bob hi", "Alice /spawnkillshologram",
                "tp Alice 100 64 0", "Alice /spawnmessageshologram", "stop");
        assertEquals("", run("stands"));
        assertTrue(Files.readString(data("kills.yml")).contains(uuid("Alice") + ":1"));
        assertTrue(Files.readString(data("messages.yml")).contains(uuid("Bob") + ":1"));
        // A board in a world that is not loaded, saved before one that is.
        Files.writeString(data("hologram_locations.yml"), "kills:world_gone,0.0,70.0,0.0,0.0,0.0\n"
                + Files.readString(data("hologram_locations.yml")).replace("kills:", "playtime:"));

        start();
        // The leftover Old stand lasts 99 ticks; on tick 100 the saved boards load, the missing
        // world is warned about, and Old is gone.
        run("stand 5 64 5 #3 Old - 7 kills", "tick 99");
        assertEquals("world, 5.0 64.0 5.0, #3 Old - 7 kills\n", run("stands"));
        assertTrue(run("tick 1").contains("[WARNING] [PlayerLeaderBoards] World 'world_gone' for kills hologram not loaded yet"));
        String stands = run("stands");
        assertFalse(stands.contains("Old"), stands);
        assertTrue(stands.contains("world, 0.0 67.0 0.0, ≡ TOP PLAYTIME ≡"), stands);
        assertTrue(stands.contains("world, 100.0 66.7 0.0, #1 Bob - 1 messages"), stands);
        assertFalse(stands.contains("TOP KILLS"), stands);
        run("stop");
        // The kills board never shows, yet its line survives the next stop, so a location in a
        // world that is not loaded is kept rather than dropped.
        String saved = Files.readString(data("hologram_locations.yml"));
        assertTrue(saved.contains("kills:world_gone,0.0,70.0,0.0,0.0,0.0"), saved);
        assertTrue(saved.contains("messages:world,100.0,67.0,0.0,0.0,0.0"), saved);
    }

    @Test
    void timersRebuildCleanUpAndSave() throws Exception {
        start();
        run("join Alice", "tick 100", "Alice /spawnkillshologram", "stand 5 64 0 #9 Near - 1 kills",
                "stand 50 64 0 #9 Far - 1 kills", "chat Alice hi");
        // Players are not among the world's entities, so the first one is the kills title; keeping
        // the object lets the test see it die when the board is rebuilt.
        Entity title = Bukkit.getWorld("world").getEntities().get(0);
        run("tick 499");
        assertFalse(title.isDead());
        run("tick 2");
        // Spawned at tick 100, the title is alive at tick 599 and dead by 601, so the board was
        // rebuilt with new stands between those ticks.
        assertTrue(title.isDead());
        assertTrue(run("stands").contains("Near"));
        run("tick 598");
        assertTrue(run("stands").contains("Near"));
        run("tick 1");
        // At tick 1200 Near, 5 blocks from the board, is gone while Far, 50 away, stays; one tick
        // later a kills title is listed again.
        String stands = run("stands");
        assertTrue(!stands.contains("Near") && stands.contains("Far"), stands);
        run("tick 1");
        assertTrue(run("stands").contains("TOP KILLS"));
        // Ticks so far are 100 + 499 + 2 + 598 + 1 + 1 = 1201, so 4798 more reach 5999 with
        // messages.yml still empty, and tick 6000 saves Alice's one message.
        run("tick 4798");
        assertEquals("", Files.readString(data("messages.yml")));
        run("tick 1");
        assertEquals(uuid("Alice") + ":1", Files.readString(data("messages.yml")).trim());
    }
}
