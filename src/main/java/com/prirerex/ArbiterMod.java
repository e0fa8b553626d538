/*
 * Sets up the item-clearing mod at server start by building each component once and handing the
 * same instances to the scheduler and the command tree. Config is loaded before anything reads it.
 * The clearance manager then receives the config, TPS tracker, boss bar handler and stats tracker,
 * and config reloads are routed to its counter reset. The file watcher starts only after every
 * consumer exists.
 */
package com.prirerex;

import com.prirerex.commands.ArbiterCommands;
import com.prirerex.config.ConfigManager;
import com.prirerex.core.ClearanceManager;
import com.prirerex.core.StatsTracker;
import com.prirerex.core.TpsTracker;
import com.prirerex.display.BossBarHandler;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArbiterMod implements ModInitializer {

    public static final String MOD_ID = "arbiter";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Arbiter initializing...");

        // ── 1. Load config ────────────────────────────────────────────────────
        ConfigManager configManager = new ConfigManager();
        configManager.load();

        // ── 2. Start TPS tracker ──────────────────────────────────────────────
        TpsTracker tpsTracker = new TpsTracker();
        tpsTracker.register();

        // ── 3. Register boss bar handler ──────────────────────────────────────
        BossBarHandler bossBarHandler = new BossBarHandler();
        bossBarHandler.register();

        // ── 4. Wire managers into the clearance scheduler ─────────────────────
        StatsTracker statsTracker = new StatsTracker();
        // One StatsTracker and one TpsTracker are created here and passed to both ClearanceManager
        // and ArbiterCommands, so the commands read the same instances the scheduler uses.
        ClearanceManager clearanceManager = new ClearanceManager(
            configManager, tpsTracker, bossBarHandler, statsTracker);
        clearanceManager.register();

        // ── 5. Wire config reload → reset per-world timers ────────────────────
        configManager.setOnReloadCallback(clearanceManager::resetAllCounters);

        // ── 6. Register /arbiter commands ─────────────────────────────────────
        ArbiterCommands.register(configManager, clearanceManager, statsTracker, tpsTracker);

        // ── 7. Start config file watcher (after everything else is set up) ────
        configManager.startWatchThread();

        LOGGER.info("Arbiter initialized successfully. Type /arbiter help for commands.");
    }
}
