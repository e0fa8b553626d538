package com.prirerex.display;

import com.prirerex.config.ResolvedConfig;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1259;
import net.minecraft.class_2561;
import net.minecraft.class_3213;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the Arbiter countdown boss bar that is shown to all online players.
 *
 * <ul>
 *   <li>A single shared bar instance is used for the entire server. Players joining
 *       while a countdown runs are added via {@link ServerPlayConnectionEvents}.</li>
 *   <li>The bar is shown whenever a countdown is active (scheduled or emergency).
 *       It is dismissed when the countdown reaches zero or is cancelled.</li>
 * </ul>
 */
public class BossBarHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("Arbiter/BossBarHandler");

    /** The current active boss bar, or {@code null} if no countdown is running. */
    private class_3213 activeBar = null;

    /** Total seconds of the current countdown. */
    private int totalSeconds = 0;

    /**
     * Registers the player join event handler so players are added to the bar
     * when they join while a countdown is active.
     */
    public void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // The field is copied to a local so the null check and the add use the same bar, even
            // if dismiss clears the field in between.
            class_3213 bar = activeBar;
            if (bar != null) {
                bar.method_14088(handler.field_14140);
            }
        });

        LOGGER.debug("BossBarHandler registered player-join event");
    }

    /**
     * Creates (or replaces) the boss bar and shows it to all online players.
     *
     * @param server         the current server
     * @param totalSec       total duration of the countdown in seconds
     * @param config         the config used for style and thresholds
     */
    public void startCountdown(MinecraftServer server, int totalSec, ResolvedConfig config) {
        // Remove any previous bar before creating a new one
        dismiss();
        // dismiss runs first so a replaced bar is removed from its players. Otherwise it would be
        // left showing with no reference left to hide it.
        totalSeconds = totalSec;

        // The title shows the full duration until tick replaces it with the live remaining count.
        class_2561 title = class_2561.method_43470("Items clearing in " + totalSec + "s");
        // Start with GREEN and update each tick
        activeBar = new class_3213(title, class_1259.class_1260.field_5785, config.bossbarStyle);
        // The bar starts full and green whatever the thresholds are. Colour and progress
        // only follow the remaining time once tick runs.
        activeBar.method_5408(1.0f);
        activeBar.method_14091(true);

        // Add every currently-online player
        for (class_3222 player : server.method_3760().method_14571()) {
            activeBar.method_14088(player);
        }

        LOGGER.debug("BossBar countdown started: {}s", totalSec);
    }

    /**
     * Updates the boss bar to reflect the given remaining time.
     * Changes colour at thresholds:
     * <ul>
     *   <li>GREEN when {@code secondsRemaining > yellowThreshold}</li>
     *   <li>YELLOW when {@code yellowThreshold >= secondsRemaining > redThreshold}</li>
     *   <li>RED when {@code secondsRemaining <= redThreshold}</li>
     * </ul>
     *
     * @param server           the current server
     * @param secondsRemaining how many seconds are left
     * @param configuredTotal  total seconds of the countdown (used to compute progress fraction)
     * @param config           the config (supplies thresholds)
     */
    public void tick(MinecraftServer server, int secondsRemaining, int configuredTotal,
                     ResolvedConfig config) {
        class_3213 bar = activeBar;
        // This is a no-op when no countdown is active, so a tick after dismiss changes nothing.
        if (bar == null) return;

        // Update fraction (1.0 → 0.0)
        float percent = configuredTotal > 0
                ? Math.max(0f, Math.min(1f, (float) secondsRemaining / configuredTotal))
                : 0f;
        bar.method_5408(percent);

        // Update title with live seconds remaining
        bar.method_5413(class_2561.method_43470("Items clearing in " + secondsRemaining + "s"));

        // Update colour based on thresholds
        class_1259.class_1260 newColor;
        // Red is tested first. If the red threshold is at or above the yellow one, yellow is never
        // chosen.
        if (secondsRemaining <= config.bossbarRedThresholdSeconds) {
            newColor = class_1259.class_1260.field_5784;
        } else if (secondsRemaining <= config.bossbarYellowThresholdSeconds) {
            newColor = class_1259.class_1260.field_5782;
        } else {
            newColor = class_1259.class_1260.field_5785;
        }
        // The colour is set only when it differs, so an unchanged colour is not set again on every
        // tick.
        if (bar.method_5420() != newColor) {
            bar.method_5416(newColor);
        }
    }

    /**
     * Hides the boss bar from all players and discards the reference.
     * Safe to call when no bar is active.
     */
    public void dismiss() {
        class_3213 bar = activeBar;
        if (bar == null) return;

        // Remove all players and hide
        bar.method_14094();
        bar.method_14091(false);
        activeBar = null;
        totalSeconds = 0;

        LOGGER.debug("BossBar dismissed");
    }

    /** Returns {@code true} if a countdown boss bar is currently showing. */
    public boolean isActive() {
        return activeBar != null;
    }
}
