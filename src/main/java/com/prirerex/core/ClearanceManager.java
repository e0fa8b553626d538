package com.prirerex.core;

import com.prirerex.config.ConfigManager;
import com.prirerex.config.ItemTier;
import com.prirerex.config.ResolvedConfig;
import com.prirerex.display.BossBarHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The central clearance engine.
 *
 * <p>Hooks into Fabric's END_WORLD_TICK event to maintain per-dimension
 * countdown timers. When the warning window opens the BossBar is shown.
 * When the countdown hits zero, ItemScanner runs and entities are removed.</p>
 *
 * <p>Emergency clears are triggered from the END_SERVER_TICK event to
 * avoid race conditions with world-tick iteration.</p>
 */
public class ClearanceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("Arbiter/ClearanceManager");

    private final ConfigManager configManager;
    private final TpsTracker tpsTracker;
    private final BossBarHandler bossBarHandler;
    private final StatsTracker statsTracker;

    // -------------------------------------------------------------------------
    // Per-world state
    // -------------------------------------------------------------------------

    /** World key -> tick counter (counts down to zero). */
    private final Map<class_5321<class_1937>, Integer> tickCounters = new ConcurrentHashMap<>();
    /** Whether the warning window is currently active per world. */
    private final Map<class_5321<class_1937>, Boolean> warningActive = new ConcurrentHashMap<>();

    /** Global server tick counter used for TPS sampling. */
    private int serverTickCount = 0;
    /** Epoch-ms of the last emergency clear. */
    private volatile long lastEmergencyClearMillis = 0L;

    // -------------------------------------------------------------------------
    // Test bar state
    // -------------------------------------------------------------------------
    private int testBarTicksRemaining = 0;
    private int testBarTotalSeconds   = 0;

    public ClearanceManager(ConfigManager configManager,
                            TpsTracker tpsTracker,
                            BossBarHandler bossBarHandler,
                            StatsTracker statsTracker) {
        this.configManager = configManager;
        this.tpsTracker = tpsTracker;
        this.bossBarHandler = bossBarHandler;
        this.statsTracker = statsTracker;
    }

    // -------------------------------------------------------------------------
    // Registration
    // -------------------------------------------------------------------------

    public void register() {
        // Per-world tick: countdown, warning phase and scheduled clears
        ServerTickEvents.END_WORLD_TICK.register(this::onWorldTickEnd);
        // Server tick: safe place to iterate all worlds (emergency check + test bar)
        ServerTickEvents.END_SERVER_TICK.register(this::onServerTickEnd);
        LOGGER.info("ClearanceManager registered tick events");
    }

    // -------------------------------------------------------------------------
    // Public control API (called from commands and config reload)
    // -------------------------------------------------------------------------

    /**
     * Resets all tick counters. Called after a config reload so each world
     * starts a fresh countdown with the new interval.
     */
    public void resetAllCounters() {
        // With the entries gone, the next world tick re-creates each counter from the new interval
        // and re-arms the warning. getSecondsUntilClear returns -1 until that tick.
        tickCounters.clear();
        warningActive.clear();
        // Needed because with warningActive cleared, nothing else would tick or hide a bar already
        // on screen.
        bossBarHandler.dismiss();
        LOGGER.info("ClearanceManager: tick counters reset after config reload");
    }

    /**
     * Starts a cosmetic test bar countdown that is not tied to any world clear.
     */
    public void startTestBar(MinecraftServer server, int seconds) {
        // Assumes 20 ticks per second, e.g. 30 s -> 600 ticks, counted down in onServerTickEnd.
        testBarTicksRemaining = seconds * 20;
        testBarTotalSeconds   = seconds;
        // The test bar always takes its display settings from the overworld config.
        ResolvedConfig config = configManager.getResolvedConfig(class_1937.field_25179);
        bossBarHandler.startCountdown(server, seconds, config);
    }

    // -------------------------------------------------------------------------
    // Tick event handlers
    // -------------------------------------------------------------------------

    /**
     * Called once per world per tick at the END phase.
     */
    private void onWorldTickEnd(class_3218 world) {
        class_5321<class_1937> key = world.method_27983();
        ResolvedConfig config = configManager.getResolvedConfig(key);

        // Example: a 300 s interval is 6000 ticks and a 30 s warning is 600 ticks.
        int intervalTicks = config.clearIntervalSeconds * 20;
        int warningTicks  = config.warningStartSeconds  * 20;

        // Initialise counter on first encounter
        tickCounters.computeIfAbsent(key, k -> intervalTicks);
        // Must exist before the unboxing get() calls below, which would throw on a missing entry.
        warningActive.putIfAbsent(key, false);

        // The decrement happens on the first tick too, so a new world clears after exactly
        // intervalTicks ticks.
        int remaining = tickCounters.get(key) - 1;
        tickCounters.put(key, remaining);

        // Start warning phase when countdown crosses the warning threshold
        if (!warningActive.get(key) && remaining == warningTicks) {
            // Reached only on the tick where remaining equals warningTicks exactly. A warning at
            // or above the interval never opens. It opens with bossbarEnabled false too, so the
            // actionbar notice in beginWarningPhase is still sent.
            warningActive.put(key, true);
            beginWarningPhase(world, config);
        }

        // Tick the BossBar handler (updates visibility + per-tick info)
        if (warningActive.get(key) && warningTicks > 0 && config.bossbarEnabled) {
            // Integer division rounds down, e.g. 599 ticks -> 29 s.
            int secondsRemaining = remaining / 20;
            bossBarHandler.tick(world.method_8503(), secondsRemaining,
                    config.warningStartSeconds, config);
        }

        // Time to clear
        if (remaining <= 0) {
            // The counter resets below even when the threshold skips this clear, so a skipped
            // world waits a full interval again.
            executeClear(world, config, false, false);
            // Reset counter
            tickCounters.put(key, intervalTicks);
            warningActive.put(key, false);
        }
    }

    /**
     * Called once per server tick.
     * Handles emergency TPS checks (which require all worlds to already be ticked)
     * and ticks the cosmetic test bar.
     */
    private void onServerTickEnd(MinecraftServer server) {
        // Cosmetic test bar countdown
        if (testBarTicksRemaining > 0) {
            testBarTicksRemaining--;
            if (testBarTicksRemaining <= 0) {
                bossBarHandler.dismiss();
                testBarTicksRemaining = 0;
                testBarTotalSeconds   = 0;
            } else {
                // Rounds down like the world countdown, e.g. 41 ticks -> 2 s.
                int secsRemaining = testBarTicksRemaining / 20;
                ResolvedConfig overworldConfig = configManager.getResolvedConfig(class_1937.field_25179);
                bossBarHandler.tick(server, secsRemaining, testBarTotalSeconds, overworldConfig);
            }
        }

        // Emergency TPS check -- once per TPS sample interval
        serverTickCount++;
        // Emergency checks run only on ticks that are multiples of the TPS sample interval.
        if (serverTickCount % TpsTracker.getSampleIntervalTicks() != 0) return;

        double tps = tpsTracker.getCurrentTps();
        for (class_3218 world : server.method_3738()) {
            ResolvedConfig config = configManager.getResolvedConfig(world.method_27983());
            // An emergency threshold of zero or below disables emergency clears for that world.
            if (config.emergencyTpsThreshold <= 0) continue;
            if (tps >= config.emergencyTpsThreshold) continue;

            long nowMs = System.currentTimeMillis();
            // Multiplied as a long, e.g. 300 s -> 300000 ms.
            long cooldownMs = config.emergencyClearCooldownSeconds * 1000L;
            // The cooldown timestamp is shared by all worlds, so one emergency clear starts the
            // cooldown everywhere. With the timestamp at 0 the first check always passes.
            if (nowMs - lastEmergencyClearMillis < cooldownMs) continue;

            LOGGER.warn("TPS dropped to {} (threshold: {}). Triggering emergency clear.", String.format("%.2f", tps), config.emergencyTpsThreshold);
            // Any one world under its threshold clears every world. The break keeps it to one
            // emergency clear per sample.
            triggerEmergencyClear(server);
            break;
        }
    }

    // -------------------------------------------------------------------------
    // Clear execution
    // -------------------------------------------------------------------------

    /**
     * Executes a clear on the specified world.
     *
     * @param world         The target world.
     * @param config        Resolved config for this world.
     * @param emergency     True if this is an emergency (TPS-triggered) clear.
     * @param skipThreshold True to clear regardless of the item count threshold.
     */
    public void executeClear(class_3218 world, ResolvedConfig config, boolean emergency, boolean skipThreshold) {
        // The bar handler is shared by all worlds, so a clear in one world hides a warning
        // counting down for another. This happens even when the threshold then skips the clear.
        bossBarHandler.dismiss();

        // The scan runs before the threshold test because the test needs its total. A threshold of
        // zero or below never skips.
        ScanResult result = ItemScanner.scan(world, config);

        // Skip if below the item count threshold (0 = always clear)
        if (!skipThreshold && config.itemCountThreshold > 0 && result.totalFound() < config.itemCountThreshold) {
            if (config.logClearsToConsole) {
                LOGGER.info("[Arbiter/Scheduled] {} - skipped (found {}, threshold {})", world.method_27983().method_29177(), result.totalFound(), config.itemCountThreshold);
            }
            // A skipped clear records no stats and sends no broadcast.
            return;
        }

        // Actually remove the entities
        for (class_1542 entity : result.toRemove()) {
            entity.method_31472();
        }

        // Taken from the scan result rather than counted in the loop above.
        int removed = result.removeCount();
        int total   = result.totalFound();

        // Update stats
        statsTracker.recordClear(removed, total, world, emergency);

        // Console log
        if (config.logClearsToConsole) {
            String prefix = emergency ? "[EMERGENCY] " : "";
            LOGGER.info("{}[Arbiter] {} - cleared {}/{} items", prefix, world.method_27983().method_29177(), removed, total);
        }

        // Chat broadcast (only if any items were found)
        if (config.broadcastClearResults
                && world.method_8503() != null
                && total > 0) {
            // Example: 120 found and 90 removed reports 30 protected.
            int saved = total - removed;
            String msgText = emergency
                    ? "[Arbiter] EMERGENCY CLEAR - Cleared " + removed + " items | "
                            + saved + " protected (low TPS)"
                    : "[Arbiter] Cleared " + removed + " items | " + saved + " protected";

            class_2561 message = class_2561.method_43470(msgText)
                    .method_27692(emergency ? class_124.field_1061 : class_124.field_1054);

            world.method_8503().method_3760().method_43514(message, false);
        }
    }

    /**
     * Executes an emergency clear across ALL worlds simultaneously.
     * Called from the server tick handler when TPS is critically low.
     */
    public void triggerEmergencyClear(MinecraftServer server) {
        // Stamped before clearing, so the cooldown measures from the trigger. Any caller of this
        // public method restarts the cooldown.
        lastEmergencyClearMillis = System.currentTimeMillis();
        bossBarHandler.dismiss();

        for (class_3218 world : server.method_3738()) {
            ResolvedConfig config = configManager.getResolvedConfig(world.method_27983());
            // The threshold is bypassed, so an emergency clears even worlds with few items.
            executeClear(world, config, true, true);

            // Reset the counter so the world gets a fresh interval
            int intervalTicks = config.clearIntervalSeconds * 20;
            tickCounters.put(world.method_27983(), intervalTicks);
            warningActive.put(world.method_27983(), false);
        }
    }

    // -------------------------------------------------------------------------
    // Internal -- warning phase
    // -------------------------------------------------------------------------

    /**
     * Called once when the warning window opens for a world.
     * Starts the BossBar and broadcasts the actionbar notice.
     */
    private void beginWarningPhase(class_3218 world, ResolvedConfig config) {
        MinecraftServer server = world.method_8503();
        // warningActive is already true at this point, so a null server means no bar or notice for
        // this cycle.
        if (server == null) return;

        // Start the BossBar for all players
        if (config.bossbarEnabled) {
            bossBarHandler.startCountdown(server, config.warningStartSeconds, config);
        }

        // Send actionbar warning to all players in any world
        if (config.actionbarWarningsEnabled) {
            class_2561 msg = class_2561.method_43470("Items clearing in " + config.warningStartSeconds + "s!")
                    .method_27692(class_124.field_1065);
            server.method_3760().method_43514(msg, true);
        }

        LOGGER.debug("Warning phase started: clear in {}s (world: {})", config.warningStartSeconds, world.method_27983().method_29177());
    }

    // -------------------------------------------------------------------------
    // Public query / control
    // -------------------------------------------------------------------------

    /**
     * Forces an immediate clear on ALL worlds, bypassing any threshold.
     */
    public void forceAllWorlds(MinecraftServer server) {
        bossBarHandler.dismiss();
        for (class_3218 world : server.method_3738()) {
            ResolvedConfig config = configManager.getResolvedConfig(world.method_27983());
            // Recorded as a non-emergency clear, and it leaves the emergency cooldown untouched.
            executeClear(world, config, false, true);
            tickCounters.put(world.method_27983(), config.clearIntervalSeconds * 20);
            warningActive.put(world.method_27983(), false);
        }
    }

    /**
     * Force-clears all items in a single world immediately, bypassing the threshold.
     * Resets the countdown timer for that world.
     */
    public void forceWorld(class_3218 world) {
        class_5321<class_1937> key = world.method_27983();
        ResolvedConfig config = configManager.getResolvedConfig(key);

        bossBarHandler.dismiss();
        executeClear(world, config, false, true);

        // Reset the countdown -- same as if it cleared naturally
        tickCounters.put(key, config.clearIntervalSeconds * 20);
        warningActive.put(key, false);
    }

    /**
     * Returns the approximate seconds until the next clear in the given world.
     * Returns -1 if the world is not yet initialised.
     */
    public int getSecondsUntilClear(class_5321<class_1937> worldKey) {
        Integer remaining = tickCounters.get(worldKey);
        // -1 before a world's first tick and after resetAllCounters.
        if (remaining == null) return -1;
        return remaining / 20;
    }

    /**
     * Performs a dry-run scan on the specified world and returns a breakdown
     * of what would be cleared and protected. No entities are actually removed.
     */
    public DryRunResult dryRun(class_3218 world) {
        ResolvedConfig config = configManager.getResolvedConfig(world.method_27983());

        // Run the real scanner to get the definitive counts
        ScanResult scanResult = ItemScanner.scan(world, config);

        int totalFound = scanResult.totalFound();
        // Matches the executeClear test for a scheduled clear, where skipThreshold is false.
        boolean thresholdSkipped = config.itemCountThreshold > 0
                && totalFound < config.itemCountThreshold;
        // These counts come from the scan even when thresholdSkipped is true.
        int wouldClear = scanResult.removeCount();
        int wouldProtect = scanResult.protectedCount();

        // Build a per-item breakdown by re-evaluating each entity
        List<? extends class_1542> allEntities = world.method_18198(
                class_5575.method_31795(class_1542.class), e -> true);

        // The breakdown comes from a separate pass over a fresh entity query, not from scanResult.
        Map<String, Integer> breakdown = countByRule(allEntities, world, config);

        return new DryRunResult(totalFound, wouldClear, wouldProtect,
                thresholdSkipped, config.itemCountThreshold, breakdown);
    }

    /** Mirrors ItemScanner logic to attribute each entity to its protection rule. */
    private Map<String, Integer> countByRule(
            List<? extends class_1542> entities, class_3218 world, ResolvedConfig config) {

        // Insertion order keeps the rules listed in checking order. Pre-filled zeros make every
        // rule appear even when it matched nothing.
        Map<String, Integer> out = new LinkedHashMap<>();
        out.put("blacklist",           0);
        out.put("overrideProtect",     0);
        out.put("protectedItems",      0);
        out.put("protectedNamespaces", 0);
        out.put("namespaceTier",       0);
        out.put("rarity",              0);
        out.put("enchanted",           0);
        out.put("named",               0);
        out.put("proximity",           0);
        out.put("cleared",             0);

        for (class_1542 entity : entities) {
            class_1799 stack = entity.method_6983();
            // An empty stack is tallied as cleared without any rule check.
            if (stack.method_7960()) { out.merge("cleared", 1, Integer::sum); continue; }

            class_2960 id = ItemFilters.getItemId(stack);

            // An override that is neither blacklisted nor protected does not stop later rules, so
            // the namespace tier can still protect that item.
            ItemTier override = config.itemOverrides.get(id.toString());
            if (override != null) {
                // Blacklist is tested first, so it beats every protection rule below.
                if (override.isBlacklisted()) { out.merge("blacklist",       1, Integer::sum); continue; }
                if (override.isProtected())   { out.merge("overrideProtect", 1, Integer::sum); continue; }
            }
            if (config.protectedItems.contains(id.toString()))              { out.merge("protectedItems",      1, Integer::sum); continue; }
            if (config.protectedNamespaces.contains(id.method_12836()))     { out.merge("protectedNamespaces", 1, Integer::sum); continue; }

            ItemTier nsTier = config.namespaceTiers.get(id.method_12836());
            if (nsTier != null && nsTier.isProtected())                     { out.merge("namespaceTier",       1, Integer::sum); continue; }

            // A stack without the rarity component reads as COMMON.
            class_1814 itemRarity = stack.method_57825(
                    class_9334.field_50073,
                    class_1814.field_8906);
            if (itemRarity.ordinal() >= config.protectRarityMinimum.ordinal()) { out.merge("rarity",  1, Integer::sum); continue; }
            if (config.protectEnchantedItems && stack.method_7942())            { out.merge("enchanted",1, Integer::sum); continue; }
            if (config.protectNamedItems
                    && stack.method_57824(class_9334.field_49631) != null)
                                                                                { out.merge("named",   1, Integer::sum); continue; }
            if (config.playerProximityRadius > 0) {
                // Compared as squared distances to avoid a square root, e.g. radius 16 -> 256.
                double radiusSq = (double) config.playerProximityRadius * config.playerProximityRadius;
                boolean nearPlayer = false;
                for (class_1657 player : world.method_18456()) {
                    if (player.method_5858(entity) <= radiusSq) { nearPlayer = true; break; }
                }
                if (nearPlayer)                                                 { out.merge("proximity", 1, Integer::sum); continue; }
            }
            // Reached only when no rule above claimed the item.
            out.merge("cleared", 1, Integer::sum);
        }
        return out;
    }

    // ── Result type ───────────────────────────────────────────────────────────

    /**
     * Immutable result of a dry-run scan.
     *
     * @param totalFound           Total item entities in the world
     * @param wouldClear           How many would be removed right now
     * @param wouldProtect         How many are currently protected
     * @param thresholdSkipped     True if the threshold would prevent any clearing
     * @param threshold            The configured minimum item count threshold
     * @param protectionBreakdown  Per-rule tally of scanned items
     */
    public record DryRunResult(
            int totalFound,
            int wouldClear,
            int wouldProtect,
            boolean thresholdSkipped,
            int threshold,
            Map<String, Integer> protectionBreakdown
    ) {}
}
