package com.prirerex.core;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Samples the server's MSPT (milliseconds per tick) every 100 ticks (roughly 5 seconds)
 * and converts it to a TPS value capped at 20.0.
 *
 * <p>This approach avoids the overhead of sampling every tick while still giving
 * a responsive enough reading for emergency threshold checks.</p>
 */
public class TpsTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger("Arbiter/TpsTracker");

    /** How many server ticks between each TPS sample. */
    private static final int SAMPLE_INTERVAL_TICKS = 100;

    /** Default / ideal TPS value the server targets. */
    private static final double INITIAL_TPS = 20.0;

    /**
     * This field is used only inside the tick callback, so it is not volatile. currentTps is
     * volatile because getters on other threads read it.
     */
    private int tickCount = 0;
    private volatile double currentTps = INITIAL_TPS;

    /** Registers this tracker onto the Fabric server tick event bus. */
    public void register() {
        ServerTickEvents.END_SERVER_TICK.register(this::onServerTickEnd);
        LOGGER.debug("TpsTracker registered");
    }

    private void onServerTickEnd(MinecraftServer server) {
        tickCount++;
        // The counter resets only on a sample tick. The first sample therefore lands after 100
        // ticks, and getCurrentTps returns 20.0 until then.
        if (tickCount < SAMPLE_INTERVAL_TICKS) return;

        tickCount = 0;

        // The server's average MSPT across recent ticks.
        // Guard against zero/negative to avoid division by zero or Infinity TPS.
        double mspt = server.method_54832();
        // The counter is already reset, so a skipped sample keeps the previous TPS for another 100
        // ticks.
        if (mspt <= 0.0) return;

        // TPS = min(20, 1000 / MSPT)
        // 1000ms per second / MSPT gives ticks per second; cap at the ideal 20.
        currentTps = Math.min(INITIAL_TPS, 1000.0 / mspt);
    }

    /**
     * Returns the most recently sampled TPS (ticks per second).
     * Value is in the range {@code [0.0, 20.0]}.
     */
    public double getCurrentTps() {
        return currentTps;
    }

    /**
     * Returns how many server ticks elapse between each TPS sample.
     * Primarily useful for logging or diagnostic output.
     */
    public static int getSampleIntervalTicks() {
        return SAMPLE_INTERVAL_TICKS;
    }
}
