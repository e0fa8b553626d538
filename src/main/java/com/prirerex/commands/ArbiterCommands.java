/*
 * Builds the /arbiter Brigadier command tree and the handlers behind each sub-command. register
 * hooks buildTree into Fabric's command registration event, and buildTree attaches one builder per
 * sub-command, each gated by Permissions.require with a node and a fallback op level. Handlers
 * take the server from the command source and pass the real work to ClearanceManager,
 * ConfigManager, StatsTracker, TpsTracker or ItemScanner. They return 1 on success or 0 after
 * rejecting input. The force and dryrun commands share the same dimension lookup, both dryrun
 * paths print through sendDryRunFeedback, and reload and mode both reload config and then reset
 * the clearance counters.
 */
package com.prirerex.commands;

import com.prirerex.config.ConfigManager;
import com.prirerex.core.ClearanceManager;
import com.prirerex.core.ItemScanner;
import com.prirerex.core.StatsTracker;
import com.prirerex.core.TpsTracker;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.StreamSupport;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All /arbiter sub-commands and their execution logic.
 *
 * Sub-commands:
 *   /arbiter force [dimension]   — immediately trigger clearance (arbiter.force, op 4)
 *   /arbiter status              — show TPS, time until next clear and item counts (arbiter.status, op 2)
 *   /arbiter reload              — reload config (arbiter.reload, op 4)
 *   /arbiter stats               — show lifetime clear stats (arbiter.stats, op 2)
 *   /arbiter dryrun [dimension]  — preview what a clear would do (arbiter.dryrun, op 2)
 *   /arbiter testbar [seconds]   — show a test countdown bar (arbiter.testbar, op 4)
 *   /arbiter mode <preset>       — switch config preset (arbiter.mode, op 4)
 */
public final class ArbiterCommands {

    private static final Logger LOGGER = LoggerFactory.getLogger("Arbiter/Commands");

    // ── Permission node strings ───────────────────────────────────────────────
    private static final String PERM_FORCE   = "arbiter.force";
    private static final String PERM_STATUS  = "arbiter.status";
    private static final String PERM_RELOAD  = "arbiter.reload";
    private static final String PERM_STATS   = "arbiter.stats";
    private static final String PERM_DRYRUN  = "arbiter.dryrun";
    private static final String PERM_TESTBAR = "arbiter.testbar";
    private static final String PERM_MODE    = "arbiter.mode";

    // ── Fallback op levels when no permissions provider decides ──────────────
    private static final int OP_ADMIN  = 4;
    /**
     * Level 2 guards the read-only commands (status, stats, dryrun); level 4 guards force, reload,
     * testbar and mode, which change state or start a bar.
     */
    private static final int OP_VIEWER = 2;

    /**
     * The class holds only static builders and handlers, so it is never instantiated.
     */
    private ArbiterCommands() {}

    /**
     * Registers the full /arbiter command tree with the Fabric CommandRegistrationCallback.
     * Must be called once from ArbiterMod.onInitialize().
     */
    public static void register(
            ConfigManager configManager,
            ClearanceManager clearanceManager,
            StatsTracker statsTracker,
            TpsTracker tpsTracker) {

        // The tree is built inside the callback rather than here, so it is attached to whatever
        // dispatcher the event supplies. The lambda captures the four manager references, which
        // every handler then shares.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            buildTree(dispatcher, configManager, clearanceManager, statsTracker, tpsTracker)
        );
    }

    /**
     * Builds the complete /arbiter Brigadier command tree.
     * Each sub-command carries its own permission check in its requires().
     */
    private static void buildTree(
            CommandDispatcher<class_2168> dispatcher,
            ConfigManager configManager,
            ClearanceManager clearanceManager,
            StatsTracker statsTracker,
            TpsTracker tpsTracker) {

        // Each sub-command is a child literal of the single "arbiter" root. The root itself has no
        // executes, so /arbiter typed alone runs no handler.
        dispatcher.register(
            class_2170.<class_2168>method_9247("arbiter")

                // /arbiter force [dimension]
                .then(buildForce(clearanceManager))

                // /arbiter status
                .then(buildStatus(clearanceManager, tpsTracker))

                // /arbiter reload
                .then(buildReload(configManager, clearanceManager))

                // /arbiter stats
                .then(buildStats(statsTracker))

                // /arbiter dryrun
                .then(buildDryRun(clearanceManager))

                // /arbiter testbar [seconds]
                .then(buildTestBar(clearanceManager, configManager))

                // /arbiter mode <preset>
                .then(buildMode(configManager, clearanceManager))
        );

        LOGGER.debug("/arbiter command tree registered");
    }

    // ── /arbiter force ────────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<class_2168> buildForce(ClearanceManager clearanceManager) {
        // Two paths share this node: with no argument it runs executeForceAll, and with one string
        // argument it runs executeForceDimension. The requires() check on this literal covers
        // both, because Brigadier rejects the whole subtree when it fails.
        return class_2170.<class_2168>method_9247("force")
            .requires(Permissions.require(PERM_FORCE, OP_ADMIN))
            // /arbiter force  — all dimensions
            .executes(ctx -> executeForceAll(ctx, clearanceManager))
            // /arbiter force <dimension>  — single dimension by registry ID
            .then(class_2170.method_9244("dimension", StringArgumentType.string())
                .executes(ctx -> executeForceDimension(ctx, clearanceManager))
            );
    }

    /**
     * The two messages bracket the forceAllWorlds call, so the completion message is issued only
     * after that call has returned; the handler always returns 1.
     */
    private static int executeForceAll(CommandContext<class_2168> ctx, ClearanceManager clearanceManager) {
        MinecraftServer server = ctx.getSource().method_9211();
        ctx.getSource().method_9226(() ->
            class_2561.method_43470("Forcing item clear on all loaded worlds...").method_27692(class_124.field_1054), true);
        clearanceManager.forceAllWorlds(server);
        ctx.getSource().method_9226(() ->
            class_2561.method_43470("Item clear complete.").method_27692(class_124.field_1060), true);
        return 1;
    }

    private static int executeForceDimension(CommandContext<class_2168> ctx, ClearanceManager clearanceManager) {
        // StringArgumentType.string() reads unquoted text only from letters, digits, '_', '-', '.'
        // and '+', so an identifier containing ':' has to be given in double quotes.
        String dimensionStr = StringArgumentType.getString(ctx, "dimension");
        MinecraftServer server = ctx.getSource().method_9211();

        // A string that does not parse yields null here, which ends the command with 0 before any
        // world is searched.
        class_2960 dimensionId = class_2960.method_12829(dimensionStr);
        if (dimensionId == null) {
            ctx.getSource().method_9213(
                class_2561.method_43470("Invalid dimension identifier: '" + dimensionStr + "'"));
            return 0;
        }

        // Keeps the first world whose key identifier equals the parsed one. If nothing matches,
        // the Optional is empty and the branch below returns 0.
        Optional<class_3218> worldOpt = StreamSupport
            .stream(server.method_3738().spliterator(), false)
            .filter(w -> w.method_27983().method_29177().equals(dimensionId))
            .findFirst();

        if (worldOpt.isEmpty()) {
            ctx.getSource().method_9213(
                class_2561.method_43470("Dimension not loaded or not found: '" + dimensionStr + "'"));
            return 0;
        }

        class_3218 world = worldOpt.get();
        ctx.getSource().method_9226(() ->
            class_2561.method_43470("Forcing item clear on dimension: " + dimensionStr).method_27692(class_124.field_1054), true);
        // forceWorld receives only the single matched world, not the full set used by
        // executeForceAll.
        clearanceManager.forceWorld(world);
        ctx.getSource().method_9226(() ->
            class_2561.method_43470("Item clear complete.").method_27692(class_124.field_1060), true);
        return 1;
    }

    // ── /arbiter status ───────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<class_2168> buildStatus(
            ClearanceManager clearanceManager,
            TpsTracker tpsTracker) {
        return class_2170.<class_2168>method_9247("status")
            .requires(Permissions.require(PERM_STATUS, OP_VIEWER))
            .executes(ctx -> executeStatus(ctx, clearanceManager, tpsTracker));
    }

    private static int executeStatus(CommandContext<class_2168> ctx,
                                      ClearanceManager clearanceManager,
                                      TpsTracker tpsTracker) {
        MinecraftServer server = ctx.getSource().method_9211();
        // TPS is read once and used both for the printed number and for the style choice, so the
        // two always agree.
        double tps = tpsTracker.getCurrentTps();

        ctx.getSource().method_9226(() ->
            class_2561.method_43470("=== Arbiter Status ===").method_27692(class_124.field_1065), false);

        // The value picks one of three styles: 18.0 and above, 14.0 up to just under 18.0, and
        // below 14.0. For example, 19.95 gets the first style, 15.0 the second and 9.3 the third.
        ctx.getSource().method_9226(() ->
            class_2561.method_43470("Current TPS: " + String.format("%.2f", tps))
                .method_27692(tps >= 18.0 ? class_124.field_1060 : tps >= 14.0 ? class_124.field_1054 : class_124.field_1061),
            false);

        // Prints one line per world, combining the countdown from getSecondsUntilClear with a
        // fresh count from ItemScanner.countAll, so each status call scans every world it lists.
        for (class_3218 world : server.method_3738()) {
            class_5321<class_1937> key = world.method_27983();
            String worldName = key.method_29177().toString();
            int secondsRemaining = clearanceManager.getSecondsUntilClear(key);
            int itemCount = ItemScanner.countAll(world);

            // Any negative value prints as "pending" instead of a number, while 0 still prints
            // "0s".
            String displayTime = secondsRemaining >= 0
                ? secondsRemaining + "s"
                : "pending";

            ctx.getSource().method_9226(() ->
                class_2561.method_43470("  [" + worldName + "] Next clear in: " + displayTime
                    + " | Items on ground: " + itemCount)
                    .method_27692(class_124.field_1075), false);
        }
        return 1;
    }

    // ── /arbiter reload ───────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<class_2168> buildReload(
            ConfigManager configManager,
            ClearanceManager clearanceManager) {
        return class_2170.<class_2168>method_9247("reload")
            .requires(Permissions.require(PERM_RELOAD, OP_ADMIN))
            .executes(ctx -> executeReload(ctx, configManager, clearanceManager));
    }

    private static int executeReload(CommandContext<class_2168> ctx,
                                      ConfigManager configManager,
                                      ClearanceManager clearanceManager) {
        ctx.getSource().method_9226(() ->
            class_2561.method_43470("Reloading Arbiter configuration...").method_27692(class_124.field_1054), true);
        // The config is loaded first and the counters are reset second, so the reset runs with the
        // new config already in place; executeMode makes the same two calls after saveMode.
        configManager.load();
        clearanceManager.resetAllCounters();
        ctx.getSource().method_9226(() ->
            class_2561.method_43470("Arbiter configuration reloaded successfully.").method_27692(class_124.field_1060), true);
        LOGGER.info("/arbiter reload executed by {}", ctx.getSource().method_9214());
        return 1;
    }

    // ── /arbiter stats ────────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<class_2168> buildStats(StatsTracker statsTracker) {
        return class_2170.<class_2168>method_9247("stats")
            .requires(Permissions.require(PERM_STATS, OP_VIEWER))
            .executes(ctx -> executeStats(ctx, statsTracker));
    }

    private static int executeStats(CommandContext<class_2168> ctx, StatsTracker statsTracker) {
        // The text is split on "\n" and sent as one message per line. String.split drops trailing
        // empty strings, so "a\nb\n" gives two messages, and a text with no newline gives one.
        String statsOutput = statsTracker.getFormattedStats();
        for (String line : statsOutput.split("\n")) {
            ctx.getSource().method_9226(() ->
                class_2561.method_43470(line).method_27692(class_124.field_1068), false);
        }
        return 1;
    }

    // ── /arbiter dryrun [dimension] ───────────────────────────────────────────

    private static LiteralArgumentBuilder<class_2168> buildDryRun(ClearanceManager clearanceManager) {
        // Has the same two-path shape as force, with no argument covering all worlds and a string
        // argument covering one, but it only asks dryRun for results.
        return class_2170.<class_2168>method_9247("dryrun")
            .requires(Permissions.require(PERM_DRYRUN, OP_VIEWER))
            // /arbiter dryrun — all dimensions
            .executes(ctx -> executeDryRunAll(ctx, clearanceManager))
            // /arbiter dryrun <dimension>
            .then(class_2170.method_9244("dimension", StringArgumentType.string())
                .executes(ctx -> executeDryRunDimension(ctx, clearanceManager))
            );
    }

    /**
     * Each world gets its own dryRun call and feedback block, in the order the server's world
     * iteration yields them.
     */
    private static int executeDryRunAll(CommandContext<class_2168> ctx, ClearanceManager clearanceManager) {
        MinecraftServer server = ctx.getSource().method_9211();
        ctx.getSource().method_9226(() ->
            class_2561.method_43470("[Arbiter DryRun] Scanning all loaded worlds...").method_27692(class_124.field_1065), false);
        for (class_3218 world : server.method_3738()) {
            ClearanceManager.DryRunResult result = clearanceManager.dryRun(world);
            sendDryRunFeedback(ctx.getSource(), world, result);
        }
        return 1;
    }

    /**
     * Repeats the force command's identifier parse and world lookup, with the same 0 return for a
     * bad or unmatched identifier, then prints a single feedback block.
     */
    private static int executeDryRunDimension(CommandContext<class_2168> ctx, ClearanceManager clearanceManager) {
        String dimensionStr = StringArgumentType.getString(ctx, "dimension");
        MinecraftServer server = ctx.getSource().method_9211();
        class_2960 dimensionId = class_2960.method_12829(dimensionStr);
        if (dimensionId == null) {
            ctx.getSource().method_9213(
                class_2561.method_43470("Invalid dimension identifier: '" + dimensionStr + "'"));
            return 0;
        }
        Optional<class_3218> worldOpt = StreamSupport
            .stream(server.method_3738().spliterator(), false)
            .filter(w -> w.method_27983().method_29177().equals(dimensionId))
            .findFirst();
        if (worldOpt.isEmpty()) {
            ctx.getSource().method_9213(
                class_2561.method_43470("Dimension not loaded or not found: '" + dimensionStr + "'"));
            return 0;
        }
        class_3218 world = worldOpt.get();
        ClearanceManager.DryRunResult result = clearanceManager.dryRun(world);
        sendDryRunFeedback(ctx.getSource(), world, result);
        return 1;
    }

    // ── /arbiter testbar [seconds] ────────────────────────────────────────────

    private static LiteralArgumentBuilder<class_2168> buildTestBar(
            ClearanceManager clearanceManager,
            ConfigManager configManager) {
        // Brigadier limits the optional argument to 1–300 before executeTestBar runs. The
        // no-argument path passes -1 instead, as a marker meaning "take the length from config".
        return class_2170.<class_2168>method_9247("testbar")
            .requires(Permissions.require(PERM_TESTBAR, OP_ADMIN))
            // /arbiter testbar — uses warningStartSeconds from config, fallback 10
            .executes(ctx -> executeTestBar(ctx, clearanceManager, configManager, -1))
            // /arbiter testbar <seconds>
            .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 300))
                .executes(ctx -> executeTestBar(ctx, clearanceManager, configManager,
                        IntegerArgumentType.getInteger(ctx, "seconds")))
            );
    }

    private static int executeTestBar(CommandContext<class_2168> ctx,
                                       ClearanceManager clearanceManager,
                                       ConfigManager configManager,
                                       int secondsArg) {
        int seconds = secondsArg;
        // Only the -1 marker reaches this branch, because a typed value is always at least 1.
        if (seconds <= 0) {
            // Uses the config resolved for the overworld for every test bar. A configured
            // value of 0 or less falls back to 10 seconds; for example, -5 gives a 10s bar.
            int configured = configManager.getResolvedConfig(class_1937.field_25179).warningStartSeconds;
            seconds = configured > 0 ? configured : 10;
        }
        MinecraftServer server = ctx.getSource().method_9211();
        // startTestBar receives the whole server and the chosen length. The feedback text states
        // that no clear fires from this bar.
        clearanceManager.startTestBar(server, seconds);
        // seconds may be reassigned above, so it is not effectively final; this copy is what the
        // feedback lambda can capture.
        final int finalSeconds = seconds;
        ctx.getSource().method_9226(() ->
            class_2561.method_43470("[Arbiter] Testbar started for " + finalSeconds + "s (no clear will fire).")
                .method_27692(class_124.field_1075), false);
        return 1;
    }

    // ── /arbiter mode <preset> ────────────────────────────────────────────────

    private static LiteralArgumentBuilder<class_2168> buildMode(
            ConfigManager configManager,
            ClearanceManager clearanceManager) {
        return class_2170.<class_2168>method_9247("mode")
            .requires(Permissions.require(PERM_MODE, OP_ADMIN))
            .then(class_2170.method_9244("modeName", StringArgumentType.word())
                .suggests((ctx, builder) -> {
                    // These suggestions are only hints. The typed value is checked again against
                    // the set in executeMode, and both lists must stay identical.
                    for (String name : new String[]{"aggressive", "warden", "calm", "custom"}) {
                        builder.suggest(name);
                    }
                    return builder.buildFuture();
                })
                .executes(ctx -> executeMode(ctx, configManager, clearanceManager,
                        StringArgumentType.getString(ctx, "modeName")))
            );
    }

    private static int executeMode(CommandContext<class_2168> ctx,
                                    ConfigManager configManager,
                                    ClearanceManager clearanceManager,
                                    String modeName) {
        // Membership is exact and case-sensitive: "calm" passes, while "Calm" or "CALM" is
        // rejected with 0 and nothing is saved.
        Set<String> valid = Set.of("aggressive", "warden", "calm", "custom");
        if (!valid.contains(modeName)) {
            ctx.getSource().method_9213(
                class_2561.method_43470("Unknown mode '" + modeName + "'. Valid modes: aggressive, warden, calm, custom"));
            return 0;
        }
        // The order here matters: the mode is saved, the config is loaded again so the saved mode
        // takes effect, and then the per-world counters are reset, matching the last two steps of
        // executeReload.
        configManager.saveMode(modeName);
        configManager.load();
        clearanceManager.resetAllCounters();
        ctx.getSource().method_9226(() ->
            class_2561.method_43470("[Arbiter] Mode set to '" + modeName + "' — config reloaded.")
                .method_27692(class_124.field_1060), true);
        return 1;
    }

    // ── DryRun shared feedback formatter ─────────────────────────────────────

    /**
     * Formats and sends a DryRunResult as a list of chat lines.
     * When result.thresholdSkipped() is true, notes that the item count is below
     * the configured threshold so the real scheduler would skip the clear.
     */
    private static void sendDryRunFeedback(
            class_2168 source,
            class_3218 world,
            ClearanceManager.DryRunResult result) {

        // The header line carries the world's key identifier, and every later line of the block is
        // indented beneath it.
        String worldName = world.method_27983().method_29177().toString();
        source.method_9226(() ->
            class_2561.method_43470("[Arbiter DryRun] " + worldName)
                .method_27692(class_124.field_1075), false);

        // Summary line
        final int totalFound = result.totalFound();
        source.method_9226(() ->
            class_2561.method_43470("  Total items found : " + totalFound)
                .method_27692(class_124.field_1068), false);

        // These values are copied into final locals so the message lambdas capture plain ints
        // rather than the result record.
        final int wouldClear = result.wouldClear();
        final int wouldProtect = result.wouldProtect();

        // When thresholdSkipped is set, the counts print in a neutral style and an extra line
        // shows the comparison. For example, totalFound 40 with threshold 100 prints "SKIPPED — 40
        // < 100 (itemCountThreshold)". Otherwise the clear count gets the highlighted style and an
        // " items" suffix.
        if (result.thresholdSkipped()) {
            // Below threshold: show counts neutrally and report the skipped threshold check
            source.method_9226(() ->
                class_2561.method_43470("  Would clear       : " + wouldClear)
                    .method_27692(class_124.field_1068), false);
            source.method_9226(() ->
                class_2561.method_43470("  Would protect     : " + wouldProtect)
                    .method_27692(class_124.field_1068), false);
            final int threshold = result.threshold();
            source.method_9226(() ->
                class_2561.method_43470("  Threshold check   : SKIPPED — " + totalFound
                        + " < " + threshold + " (itemCountThreshold)")
                    .method_27692(class_124.field_1054), false);
        } else {
            source.method_9226(() ->
                class_2561.method_43470("  Would CLEAR       : " + wouldClear + " items")
                    .method_27692(class_124.field_1061), false);
            source.method_9226(() ->
                class_2561.method_43470("  Would protect     : " + wouldProtect)
                    .method_27692(class_124.field_1068), false);
        }

        // Protection breakdown
        source.method_9226(() ->
            class_2561.method_43470("  Protection breakdown:").method_27692(class_124.field_1080), false);
        // Entries print in the iteration order of the returned map, one line per label with its
        // count; any label other than "cleared" is shown.
        for (Map.Entry<String, Integer> entry : result.protectionBreakdown().entrySet()) {
            String label = entry.getKey();
            int count = entry.getValue();
            // Skip the "cleared" key; the cleared count is already shown above
            if ("cleared".equals(label)) continue;
            source.method_9226(() ->
                class_2561.method_43470("    " + label + " : " + count)
                    .method_27692(class_124.field_1068), false);
        }
    }

}
