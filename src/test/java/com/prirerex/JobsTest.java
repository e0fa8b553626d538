/*
 * Runs the mod end to end through console lines. freshGameDir gives each test its own game
 * directory, start can write an arbiter.json5 into it and then starts a MinecraftServer whose
 * printed output goes into one shared byte buffer, and run feeds lines to Main.runLine. run clears
 * the buffer before each batch, so its result holds only that batch's output, and the asserts
 * search that text for exact substrings. Calls must go freshGameDir, start, then run, because run
 * needs the server that start sets. Ticks run at 20 per second, so the default 300-second interval
 * is 6000 ticks.
 */
package com.prirerex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/** One test a job of shared/JOBS.md, each starting the mod through the stand-in server and its console lines. */
class JobsTest {

    /**
     * Shared by the server's PrintStream and run; because run resets it, one test's earlier output
     * never shows up in a later batch.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Set for each test by freshGameDir; job7 moves it into a subdirectory before it starts a
     * second server.
     */
    private Path gameDir;
    private MinecraftServer server;

    /** A game directory under target/, emptied first; not deleted after, since the mod's config watcher outlives the test. */
    @BeforeEach
    void freshGameDir(TestInfo test) throws IOException {
        // Resolves to target/jobs/<test method name> as an absolute path, so each test reads and
        // writes its own files; a @Test method always has a test method, so orElseThrow does not
        // fire here.
        gameDir = Path.of("target", "jobs", test.getTestMethod().orElseThrow().getName()).toAbsolutePath();
        // A missing directory needs no cleanup, because start creates the config folder when it
        // writes a file.
        if (!Files.exists(gameDir)) return;
        try (Stream<Path> paths = Files.walk(gameDir)) {
            // Reverse order puts every child path before its parent, so each directory is already
            // empty when File::delete reaches it; the walk includes gameDir itself and subfolders
            // such as job7's bossbarOff.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * The config file that start writes, that the mod writes with defaults, and that tests rewrite
     * before a reload.
     */
    private Path config() { return gameDir.resolve("config/arbiter.json5"); }

    /** Starts the server, with this arbiter.json5 in place first unless it is null. */
    private void start(String configText) throws Exception {
        // With null nothing is written, so the mod creates its default file; job1 checks that
        // file's contents.
        if (configText != null) {
            Files.createDirectories(config().getParent());
            Files.writeString(config(), configText);
        }
        // Autoflush is on, so each line the server prints reaches the buffer at once.
        server = MinecraftServer.start(gameDir, new PrintStream(console, true, UTF_8));
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        // Drops earlier output, so callers see only what these lines print.
        console.reset();
        // Lines run in the order given, so a batch such as "tick 1", "/arbiter status" reports the
        // state after the tick.
        for (String line : lines) Main.runLine(server, line);
        return console.toString(UTF_8);
    }

    private static void assertHas(String output, String... parts) {
        // The message supplier runs only when a check fails, and it shows the missing part
        // together with the whole output.
        for (String part : parts) assertTrue(output.contains(part), () -> "missing \"" + part + "\" in:\n" + output);
    }

    @Test
    void job1_loadsFromFabricModJsonWritesTheDefaultConfigAndLogs() throws Exception {
        // The startup log line goes to System.err, not to the console buffer, so stderr is
        // captured only while start runs.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, UTF_8));
        try {
            start(null);
        } finally {
            // Restored in finally so that a start that throws does not leave later tests writing
            // into this buffer.
            System.setErr(err);
        }
        assertHas(log.toString(UTF_8), "Arbiter initialized successfully");
        // No file was written before start, so these values come from the default config the mod
        // saved.
        assertHas(Files.readString(config()), "\"mode\": \"custom\"", "\"clearIntervalSeconds\": 300", "\"minecraft:netherite_ingot\": \"PROTECT\"");
        assertHas(run("/arbiter status"), "=== Arbiter Status ===");
    }

    @Test
    void job2_readsJson5ClampsAppliesPresetsAndKeepsTheConfigWhenTheFileIsMalformed() throws Exception {
        // This JSON5 has a comment and a trailing comma. The interval of 5 is clamped to 10
        // seconds (200 ticks). After 1 tick, 199 ticks remain, 9.95 s, which the status shows as
        // 9s.
        start("// edited by hand\n{\n  \"mode\": \"custom\",\n  \"clearIntervalSeconds\": 5, // below the minimum\n  \"itemCountThreshold\": 3,\n}\n");
        assertHas(run("tick 1", "/arbiter status", "/arbiter dryrun overworld"),
            "[minecraft:overworld] Next clear in: 9s", "0 < 3 (itemCountThreshold)");

        // The brace is never closed, so the reload fails and the previous threshold of 3 is kept.
        Files.writeString(config(), "{ \"itemCountThreshold\": 50 ");
        assertHas(run("/arbiter reload", "/arbiter dryrun overworld"), "0 < 3 (itemCountThreshold)");

        // The calm preset replaces the file's threshold of 3 with 200, so presets apply on top of
        // the values in the file.
        Files.writeString(config(), "{ \"mode\": \"calm\", \"itemCountThreshold\": 3 }");
        assertHas(run("/arbiter reload", "/arbiter dryrun overworld"), "0 < 200 (itemCountThreshold)");
    }

    @Test
    void job3_aDimensionOverrideChangesOnlyItsWorld() throws Exception {
        // Only the nether gets a 60-second interval and a threshold of 0, so its 2 items are
        // cleared even though there are so few.
        start("{ \"dimensions\": { \"minecraft:the_nether\": { \"clearIntervalSeconds\": 60, \"itemCountThreshold\": 0 } } }");
        String out = run("spawn the_nether minecraft:netherrack 2 0 64 500", "spawn overworld minecraft:stone 2 0 64 500",
            "tick 1200", "items the_nether", "items overworld", "/arbiter status");
        // 1200 ticks is 60 s. The nether clears and its countdown restarts at 60s, while the
        // overworld stays at 300 − 60 = 240s with its 2 items.
        assertHas(out, "[chat] [Arbiter] Cleared 2 items | 0 protected", "0 item entities in minecraft:the_nether",
            "2 item entities in minecraft:overworld", "[minecraft:the_nether] Next clear in: 60s", "[minecraft:overworld] Next clear in: 240s");
    }

    @Test
    void job4_aSavedFileIsHotReloadedAndEveryCountdownRestarts() throws Exception {
        start(null);
        // 20 ticks uses up one second of the default countdown, so a restart can be told apart
        // from the original count.
        run("tick 20");
        String out = "";
        // Saved again each second: the watcher thread may not watch the directory yet when the first save lands.
        for (int wait = 0; wait < 50 && !(out.contains("[minecraft:overworld] Next clear in: 119s")
                && out.contains("[minecraft:the_end] Next clear in: 119s")); wait++) {
            // Rewrites the file at wait 0, 10, 20, 30 and 40, once every 10 × 100 ms, so there are
            // up to five tries in about 5 s.
            if (wait % 10 == 0) Files.writeString(config(), "{ \"clearIntervalSeconds\": 120 }");
            Thread.sleep(100);
            // After a reload the countdown starts again at 120s, and one tick later it reads 119s;
            // both worlds must show this, which proves every countdown restarted.
            out = run("tick 1", "/arbiter status");
        }
        assertHas(out, "[minecraft:overworld] Next clear in: 119s", "[minecraft:the_end] Next clear in: 119s");
    }

    @Test
    void job5_aScheduledClearRemovesUnprotectedItemsAndSkipsWorldsBelowTheThreshold() throws Exception {
        start(null);
        // 6000 ticks is the default 300-second interval, so 5999 ticks must leave the chat empty.
        String out = run("spawn overworld minecraft:stone 100 0 64 500", "spawn overworld minecraft:elytra 1 0 64 500",
            "spawn the_nether minecraft:netherrack 5 0 64 500", "tick 5999");
        assertFalse(out.contains("[chat]"), out);
        // The overworld's 101 items reach the default threshold of 100, and the elytra is kept.
        // The nether's 5 items fall below the threshold, so that world is skipped.
        out = run("tick 1", "items overworld", "items the_nether", "/arbiter stats");
        assertHas(out, "[chat] [Arbiter] Cleared 100 items | 1 protected (yellow)", "1 item entities in minecraft:overworld",
            "minecraft:elytra at", "5 item entities in minecraft:the_nether", "Total clears run   : 1");
    }

    @Test
    void job6_protectionRulesKeepTheirItemsAndABlacklistBeatsThemAll() throws Exception {
        start("{ \"namespaceTiers\": { \"create\": \"PROTECT\" } }");
        // Alice stands at 0 64 0, so the stone at 0 64 5 is close to her, and the dirt at 0 64 1
        // is too.
        run("join Alice overworld 0 64 0",
            "spawn overworld minecraft:dirt 1 0 64 1 rarity=EPIC name=Kept enchanted",
            "spawn overworld minecraft:netherite_ingot 1 0 64 500",
            "spawn overworld minecraft:nether_star 1 0 64 500",
            "spawn overworld cobblemon:poke_ball 1 0 64 500",
            "spawn overworld create:cogwheel 1 0 64 500",
            "spawn overworld minecraft:trident 1 0 64 500 rarity=RARE",
            "spawn overworld minecraft:iron_sword 1 0 64 500 enchanted",
            "spawn overworld minecraft:stick 1 0 64 500 name=Wand",
            "spawn overworld minecraft:stone 1 0 64 5",
            "spawn overworld minecraft:gravel 1 0 64 500");
        // force clears 10 items even though that is below the default threshold of 100.
        String out = run("/arbiter force overworld", "items overworld");
        // Only the dirt and the gravel go. Dirt is blacklisted by default, and that beats its
        // rarity, name, enchantment and nearby player; the other 8 items are each kept by a
        // different rule.
        assertHas(out, "Cleared 2 items | 8 protected", "8 item entities in minecraft:overworld");
        assertFalse(out.contains("minecraft:dirt at") || out.contains("minecraft:gravel at"), out);
    }

    @Test
    void job7_theWarningBarCountsDownChangesColourReachesLateJoinersAndGoesAtTheClear() throws Exception {
        start("{ \"actionbarWarningsEnabled\": true, \"bossbarStyle\": \"PROGRESS\" }");
        run("join Alice overworld 0 64 0");
        // 5399 ticks is just before 270 s, which is 30 s before the default 300-second clear.
        assertHas(run("tick 5399", "bar"), "No boss bar shown");
        assertHas(run("tick 1", "bar"), "[actionbar] Items clearing in 30s! (gold)",
            "Boss bar: Items clearing in 30s | colour green | style PROGRESS | 100% | players: Alice");
        // 300 ticks later 15 of the 30 warning seconds are left, which gives 50%. Bob joined in
        // another world and still gets the bar.
        assertHas(run("tick 300", "join Bob the_end 0 64 0", "bar"), "Items clearing in 15s | colour yellow | style PROGRESS | 50% | players: Alice, Bob");
        // 5 of 30 seconds is 16.7%, shown as 17%.
        assertHas(run("tick 200", "bar"), "Items clearing in 5s | colour red | style PROGRESS | 17%");
        // 5400 + 300 + 200 + 100 = 6000 ticks, the clear itself, and the bar is gone after it.
        assertHas(run("tick 100", "bar"), "No boss bar shown");

        // A subdirectory gives the second server its own config file; freshGameDir already emptied
        // it with the rest of the tree.
        gameDir = gameDir.resolve("bossbarOff");
        start("{ \"bossbarEnabled\": false, \"actionbarWarningsEnabled\": true }");
        assertHas(run("join Alice overworld 0 64 0", "tick 5400", "bar"), "[actionbar] Items clearing in 30s! (gold)", "No boss bar shown");
    }

    @Test
    void job8_lowTpsClearsEveryWorldOnceWithinTheCooldown() throws Exception {
        start(null);
        // 80 ms per tick is 12.5 TPS. After 99 low ticks there is still no emergency clear, and
        // the 100th tick triggers one.
        String out = run("spawn overworld minecraft:stone 3 0 64 500", "spawn the_end minecraft:stone 2 0 64 500", "mspt 80", "tick 99");
        assertFalse(out.contains("EMERGENCY"), out);
        out = run("tick 1", "items overworld", "items the_end", "/arbiter stats");
        assertHas(out, "[chat] [Arbiter] EMERGENCY CLEAR - Cleared 3 items | 0 protected (low TPS) (red)",
            "0 item entities in minecraft:overworld", "0 item entities in minecraft:the_end", "Last clear type    : EMERGENCY");
        // Another 100 low-TPS ticks leave the new items alone, because they fall inside the
        // cooldown after the emergency clear.
        out = run("spawn overworld minecraft:stone 3 0 64 500", "tick 100", "items overworld");
        assertFalse(out.contains("EMERGENCY"), out);
        assertHas(out, "3 item entities in minecraft:overworld");
    }

    @Test
    void job9_forceClearsOneOrAllWorldsNowAndRejectsABadDimension() throws Exception {
        start(null);
        run("spawn overworld minecraft:stone 3 0 64 500", "spawn the_nether minecraft:stone 2 0 64 500", "tick 100");
        // Only the nether clears, and its countdown restarts at 300s. The overworld, 100 ticks in,
        // stays at 295s.
        assertHas(run("/arbiter force \"minecraft:the_nether\"", "items the_nether", "items overworld", "/arbiter status"),
            "Cleared 2 items | 0 protected", "0 item entities in minecraft:the_nether", "3 item entities in minecraft:overworld",
            "[minecraft:the_nether] Next clear in: 300s", "[minecraft:overworld] Next clear in: 295s");
        // With no dimension, force clears the overworld too.
        assertHas(run("/arbiter force", "items overworld"), "Cleared 3 items", "0 item entities in minecraft:overworld");
        // 'Nether!' is rejected as a malformed identifier, while 'minecraft:moon' is well formed
        // but not a loaded world.
        assertHas(run("/arbiter force \"Nether!\"", "/arbiter force \"minecraft:moon\""),
            "[error] Invalid dimension identifier: 'Nether!'", "[error] Dimension not loaded or not found: 'minecraft:moon'");
    }

    @Test
    void job10_statusShowsTpsInItsBandAndEachWorldsCountdownAndItems() throws Exception {
        start(null);
        // Before any tick the TPS is 20.00 and the countdowns read pending.
        assertHas(run("/arbiter status"), "Current TPS: 20.00 (green)", "[minecraft:overworld] Next clear in: pending | Items on ground: 0");
        // 60 ms per tick gives 1000 / 60 = 16.67 TPS, in the yellow band.
        assertHas(run("spawn the_end minecraft:stone 4 0 64 0", "mspt 60", "tick 100", "/arbiter status"),
            "Current TPS: 16.67 (yellow)", "[minecraft:the_end] Next clear in: 295s | Items on ground: 4");
        // 100 ms per tick gives 10.00 TPS, in the red band.
        assertHas(run("mspt 100", "tick 100", "/arbiter status"), "Current TPS: 10.00 (red)");
    }

    @Test
    void job11_reloadReadsTheFileAndRestartsTheCountdowns() throws Exception {
        start(null);
        // One second of countdown is used up before the reload, so "pending" afterwards shows the
        // countdown was restarted.
        run("tick 20");
        Files.writeString(config(), "{ \"itemCountThreshold\": 3 }");
        assertHas(run("/arbiter reload", "/arbiter status", "/arbiter dryrun overworld"), "Arbiter configuration reloaded successfully.",
            "[minecraft:overworld] Next clear in: pending", "0 < 3 (itemCountThreshold)");
    }

    @Test
    void job12_statsReportTotalsAndTheLastClear() throws Exception {
        start(null);
        assertHas(run("/arbiter stats"), "No clears have run this session.");
        // The elytra is kept, so 3 of the 4 items are removed. A forced clear is still recorded
        // with the type Scheduled.
        assertHas(run("spawn overworld minecraft:stone 3 0 64 500", "spawn overworld minecraft:elytra 1 0 64 500", "/arbiter force overworld", "/arbiter stats"),
            "Total clears run   : 1", "Total items removed: 3", "Last clear at      : ", "Last clear world   : minecraft:overworld",
            "Last clear removed : 3 / 4 found", "Last clear type    : Scheduled");
    }

    @Test
    void job13_dryrunReportsWhatAClearWouldDoAndRemovesNothing() throws Exception {
        start(null);
        run("spawn overworld minecraft:stone 2 0 64 500", "spawn overworld minecraft:nether_star 1 0 64 500");
        // The nether star is kept. 3 < 100, so a real clear would skip this world, and the 3 items
        // are still on the ground afterwards.
        assertHas(run("/arbiter dryrun \"minecraft:overworld\"", "items overworld"), "Total items found : 3", "Would clear       : 2",
            "Would protect     : 1", "SKIPPED — 3 < 100 (itemCountThreshold)", "protectedItems : 1", "3 item entities in minecraft:overworld");
        // 103 items now reach the threshold: the 102 unprotected ones would be cleared, and a
        // dryrun with no dimension reports every world.
        String out = run("spawn overworld minecraft:stone 100 0 64 500", "/arbiter dryrun");
        assertHas(out, "Would CLEAR       : 102 items (red)", "[Arbiter DryRun] minecraft:the_nether", "[Arbiter DryRun] minecraft:the_end");
        assertHas(run("/arbiter dryrun \"minecraft:moon\""), "[error] Dimension not loaded or not found: 'minecraft:moon'");
    }

    @Test
    void job14_testbarCountsDownAndGoesWithoutAClear() throws Exception {
        start(null);
        run("join Alice overworld 0 64 0", "spawn overworld minecraft:stone 100 0 64 500");
        // 3 s is 60 ticks.
        assertHas(run("/arbiter testbar 3", "bar"), "Testbar started for 3s (no clear will fire).", "Boss bar: Items clearing in 3s | colour green");
        // After 40 ticks, 20 ticks (1 s) remain, and the bar has turned red.
        assertHas(run("tick 40", "bar"), "Items clearing in 1s | colour red");
        // After 60 ticks in total the bar is gone, and the 100 items are still there: the
        // threshold is met, yet testbar fires no clear.
        assertHas(run("tick 20", "bar", "items overworld"), "No boss bar shown", "100 item entities in minecraft:overworld");
        assertHas(run("/arbiter testbar", "bar"), "Testbar started for 30s", "Items clearing in 30s");
        // The argument's minimum of 1 rejects 0 before the command runs.
        assertHas(run("/arbiter testbar 0"), "[error] Integer must not be less than 1, found 0");
    }

    @Test
    void job15_modeRewritesTheFileAppliesThePresetAndCompletesItsNames() throws Exception {
        start(null);
        assertHas(run("suggest /arbiter mode "), "Suggestions: aggressive, warden, calm, custom");
        run("tick 20");
        // Changing the mode restarts the countdowns, so the status reads pending even after 20
        // ticks, and the calm threshold of 200 applies.
        assertHas(run("/arbiter mode calm", "/arbiter status", "/arbiter dryrun overworld"), "Mode set to 'calm'",
            "[minecraft:overworld] Next clear in: pending", "0 < 200 (itemCountThreshold)");
        assertHas(Files.readString(config()), "\"mode\": \"calm\"");
        assertHas(run("/arbiter mode chaos"), "[error] Unknown mode 'chaos'");
        run("/arbiter mode custom");
        // After going back to custom, the file's interval reads 300, not calm's preset of 600.
        assertHas(Files.readString(config()), "\"clearIntervalSeconds\": 300");
    }

    @Test
    void job16_subCommandsNeedTheirOpLevel() throws Exception {
        start(null);
        // The last number is each player's op level: 0, 2 and 4.
        run("join Guest overworld 0 64 0 0", "join Mod overworld 0 64 0 2", "join Admin overworld 0 64 0 4");
        // At level 0 the /arbiter node is hidden, so the dispatcher reports the command as unknown
        // instead of saying permission was denied.
        assertHas(run("as Guest /arbiter status"), "[error] Unknown or incomplete command");
        for (String viewer : List.of("status", "stats", "dryrun")) {
            String out = run("as Mod /arbiter " + viewer);
            assertFalse(out.contains("[error]"), out);
        }
        // These need level 4; at level 2 they are hidden just as /arbiter is hidden at level 0.
        for (String admin : List.of("force", "reload", "testbar 2", "mode warden")) {
            assertHas(run("as Mod /arbiter " + admin), "[error] Unknown or incomplete command");
            String out = run("as Admin /arbiter " + admin);
            assertFalse(out.contains("[error]"), out);
        }
    }
}
