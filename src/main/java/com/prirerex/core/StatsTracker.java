package com.prirerex.core;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_2960;
import net.minecraft.class_3218;

/**
 * Tracks cumulative session statistics for Arbiter: total clears run, total items removed,
 * and the details of the most recent clear operation.
 *
 * <p>All counters are lock-free {@link AtomicInteger}/{@link AtomicLong} so they are safe to
 * read from any thread. The last-clear fields are {@code volatile} for cheap visible-read
 * semantics.</p>
 *
 * <p>Stats are <em>not</em> persisted to disk — they reset when the server restarts.</p>
 */
public class StatsTracker {

    /**
     * Times use the server's system time zone and show no date, so clears on different days print
     * the same way.
     */
    private static final DateTimeFormatter TIME_FORMATTER =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /** Total number of clear operations performed this session (scheduled + emergency). */
    private final AtomicInteger totalClears = new AtomicInteger(0);

    /** Total item entities removed this session. */
    private final AtomicLong totalItemsRemoved = new AtomicLong(0);

    // ── Last-clear snapshot ───────────────────────────────────────────────────

    private volatile int lastClearCount = 0;
    private volatile int lastClearTotal = 0;
    private volatile String lastClearWorld = "none";
    /**
     * A null here means no clear has run yet. getFormattedStats shows the snapshot only once this
     * is set, so the "none" world placeholder is never printed there.
     */
    private volatile Instant lastClearTime = null;
    private volatile boolean lastWasEmergency = false;

    // ─────────────────────────────────────────────────────────────────────────
    // Recording
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Records the completion of a clear operation.
     *
     * @param removed    number of item entities removed in this operation
     * @param total      total items found before protection filtering
     * @param world      the server world that was cleared
     * @param emergency  {@code true} if this was an emergency TPS-triggered clear
     */
    public void recordClear(int removed, int total, class_3218 world, boolean emergency) {
        // Each field is written separately with no lock. A reader on another thread is not
        // guaranteed to see all of one clear's values together.
        totalClears.incrementAndGet();
        // removed is widened to long, so the running total can go past the int range.
        totalItemsRemoved.addAndGet(removed);

        // Single-statement volatile writes
        lastClearCount = removed;
        lastClearTotal = total;
        lastClearTime = Instant.now();
        lastWasEmergency = emergency;

        // Build world key string: "minecraft:overworld" etc.
        class_2960 worldId = world.method_27983().method_29177();
        lastClearWorld = worldId.toString();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Accessors
    // ─────────────────────────────────────────────────────────────────────────

    /** Returns a formatted multi-line stats string for display to players. */
    public String getFormattedStats() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Arbiter Session Stats ===\n");
        sb.append("  Total clears run   : ").append(totalClears.get()).append("\n");
        sb.append("  Total items removed: ").append(totalItemsRemoved.get()).append("\n");

        // recordClear never sets lastClearTime back to null, so once this check passes it stays
        // passed.
        if (lastClearTime != null) {
            sb.append("  Last clear at      : ").append(TIME_FORMATTER.format(lastClearTime)).append("\n");
            sb.append("  Last clear world   : ").append(lastClearWorld).append("\n");
            // Example output: "Last clear removed : 90 / 120 found".
            sb.append("  Last clear removed : ").append(lastClearCount)
                    .append(" / ").append(lastClearTotal).append(" found\n");
            if (lastWasEmergency) {
                sb.append("  Last clear type    : EMERGENCY (TPS triggered)\n");
            } else {
                sb.append("  Last clear type    : Scheduled\n");
            }
        } else {
            sb.append("  No clears have run this session.\n");
        }
        sb.append("================================");
        return sb.toString();
    }

    public int getTotalClears() { return totalClears.get(); }
    public long getTotalItemsRemoved() { return totalItemsRemoved.get(); }
    public int getLastClearCount() { return lastClearCount; }
    public Instant getLastClearTime() { return lastClearTime; }
}
