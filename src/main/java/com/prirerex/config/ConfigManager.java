/*
 * Loads arbiter.json5 from the Fabric config directory into an ArbiterConfig, applies the chosen
 * mode preset and range clamping, and publishes the result through an atomic reference that every
 * getter reads. getResolvedConfig layers one dimension's DimensionOverride over that global
 * object. A daemon watcher thread, started through startWatchThread, calls load again whenever the
 * file is modified or created and then runs the registered callback. saveMode and writeDefaults
 * only write the file; their values take effect when load next runs, either from the watcher or
 * from a direct call.
 */
package com.prirerex.config;

import blue.endless.jankson.Jankson;
import blue.endless.jankson.JsonObject;
import blue.endless.jankson.api.SyntaxError;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("Arbiter/ConfigManager");
    /**
     * Used both to build configPath and to pick this file's events out of the directory watch, so
     * the two stay in step only because they share this constant.
     */
    private static final String CONFIG_FILENAME = "arbiter.json5";

    private final Jankson jankson;
    private final Path configPath;
    /**
     * Starts with a fresh default ArbiterConfig so getters return a usable object before load runs
     * or when the first load fails. Each load swaps in a whole new object, so a reader on another
     * thread sees either the old or the new config as a unit.
     */
    private final AtomicReference<ArbiterConfig> configRef = new AtomicReference<>(new ArbiterConfig());
    /** Called on the config-watch thread after every hot-reload attempt. */
    private volatile Runnable onReloadCallback = null;

    public ConfigManager() {
        this.jankson = Jankson.builder().build();
        // Only computes the path; nothing is read or created until load runs.
        this.configPath = FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILENAME);
    }

    /** Load (or create defaults) from disk. */
    public void load() {
        // A missing file is first written out with the full defaults text and then read back like
        // any other file; if that write fails, the read below throws and the previous config
        // stays.
        if (!Files.exists(configPath)) {
            writeDefaults();
        }
        try (InputStream in = Files.newInputStream(configPath)) {
            JsonObject parsed = jankson.load(in);
            ArbiterConfig loaded = jankson.fromJson(parsed, ArbiterConfig.class);
            // The preset runs before clamping so the values it sets are checked too, and clamping
            // runs last so whatever is stored meets the ranges; a custom file with
            // clearIntervalSeconds 5 and warningStartSeconds 30 ends as 10 and min(30, 9) = 9.
            applyModePreset(loaded);
            loaded.clampToValidRanges();
            // Published only after parsing, preset and clamping have all finished, so a
            // half-applied config is never visible to readers.
            configRef.set(loaded);
            LOGGER.info("Arbiter config loaded from {}", configPath);
        } catch (IOException | SyntaxError | RuntimeException e) {
            // Any failure, including a mapping error or a null mode making the preset switch
            // throw, leaves configRef untouched, so a broken edit keeps the last good config
            // running.
            LOGGER.error("Failed to load arbiter.json5 - using previous/default config", e);
        }
    }

    /**
     * Returns a ResolvedConfig for the given world, merging per-dimension overrides
     * on top of the global config. Dimension overrides take priority.
     */
    public ResolvedConfig getResolvedConfig(class_5321<class_1937> worldKey) {
        ArbiterConfig global = configRef.get();
        // The key's method_29177 value, as a string, must equal the key written in the dimensions
        // section exactly.
        String dimensionId = worldKey.method_29177().toString();
        // Null when the dimension has no entry; that null is passed to merge as is.
        DimensionOverride override = global.dimensions.get(dimensionId);
        return ResolvedConfig.merge(global, override);
    }

    /** Raw unresolved config. */
    public ArbiterConfig getRawConfig() {
        // Returns the stored instance itself, so a caller that changes its public fields changes
        // what every later reader sees until the next load replaces it.
        return configRef.get();
    }

    /**
     * Applies the mode preset to {@code config} in-place.
     * "custom" is a no-op — all fields are used as-is from the file.
     *
     * To add a new preset: add a case here and document it in {@link ArbiterConfig#mode}.
     */
    public void applyModePreset(ArbiterConfig config) {
        // Switching on a String throws NullPointerException for a null mode; inside load that is
        // caught and the whole reload is abandoned.
        switch (config.mode) {
            case "custom" -> { /* fields used as-is */ }
            // Each preset leaves namespaceTiers, dimensions, both bossbar colour thresholds,
            // actionbarWarningsEnabled and mode as loaded; the fields it does set replace the file
            // values outright, lists and maps with new mutable collections.
            case "aggressive" -> {
                config.clearIntervalSeconds = 60;
                config.warningStartSeconds = 8;
                config.itemCountThreshold = 0;
                config.protectNamedItems = false;
                config.protectEnchantedItems = false;
                config.protectRarityMinimum = "EPIC";
                config.playerProximityRadius = 2;
                config.protectedNamespaces = new ArrayList<>();
                config.protectedItems = new ArrayList<>();
                config.itemOverrides = new HashMap<>();
                config.emergencyTpsThreshold = 18.0;
                config.emergencyClearCooldownSeconds = 30;
                config.bossbarEnabled = true;
                config.bossbarStyle = "PROGRESS";
                config.broadcastClearResults = true;
                config.logClearsToConsole = true;
            }
            case "warden" -> {
                config.clearIntervalSeconds = 180;
                config.warningStartSeconds = 20;
                config.itemCountThreshold = 50;
                config.protectNamedItems = true;
                config.protectEnchantedItems = true;
                config.protectRarityMinimum = "RARE";
                config.playerProximityRadius = 8;
                config.protectedNamespaces = new ArrayList<>(List.of("cobblemon"));
                config.protectedItems = new ArrayList<>(List.of(
                    "minecraft:nether_star", "minecraft:elytra",
                    "minecraft:dragon_egg",  "minecraft:totem_of_undying"));
                config.itemOverrides = new HashMap<>(Map.of(
                    "minecraft:dirt",        "BLACKLIST",
                    "minecraft:cobblestone", "BLACKLIST"));
                config.emergencyTpsThreshold = 15.0;
                config.emergencyClearCooldownSeconds = 60;
                config.bossbarEnabled = true;
                config.bossbarStyle = "NOTCHED_10";
                config.broadcastClearResults = true;
                config.logClearsToConsole = true;
            }
            case "calm" -> {
                config.clearIntervalSeconds = 600;
                config.warningStartSeconds = 60;
                config.itemCountThreshold = 200;
                config.protectNamedItems = true;
                config.protectEnchantedItems = true;
                config.protectRarityMinimum = "UNCOMMON";
                config.playerProximityRadius = 20;
                config.protectedNamespaces = new ArrayList<>(List.of("cobblemon", "create"));
                config.protectedItems = new ArrayList<>(List.of(
                    "minecraft:nether_star", "minecraft:elytra",
                    "minecraft:dragon_egg",  "minecraft:totem_of_undying",
                    "minecraft:beacon",      "minecraft:shulker_shell",
                    "minecraft:heart_of_the_sea"));
                // Calm empties itemOverrides, so no item keeps a per-item BLACKLIST or PROTECT
                // entry under this preset.
                config.itemOverrides = new HashMap<>();
                config.emergencyTpsThreshold = 8.0;
                config.emergencyClearCooldownSeconds = 120;
                config.bossbarEnabled = true;
                config.bossbarStyle = "NOTCHED_20";
                config.broadcastClearResults = true;
                config.logClearsToConsole = true;
            }
            // An unknown name only logs a warning; the fields keep their file values and mode
            // keeps the unknown string, so the same warning repeats on every reload.
            default -> LOGGER.warn("Arbiter: unknown mode '{}' in config - ignoring (using loaded field values)", config.mode);
        }
    }

    /**
     * Writes just {@code "mode": "<modeName>"} to arbiter.json5.
     * The config watcher will detect the change and hot-reload automatically.
     * For "custom" the full defaults file is restored instead.
     */
    public void saveMode(String modeName) {
        // This discards every hand-edited value in the file, not just the mode.
        if ("custom".equals(modeName)) {
            // Restore the full defaults file so all fields are visible/editable
            writeDefaults();
            LOGGER.info("Arbiter: restored default config (mode=custom)");
            return;
        }
        // modeName is written as given, so a name no case handles still lands in the file and only
        // produces the unknown-mode warning at the next load. The file then holds nothing but
        // mode, so fields the preset does not set lose their earlier file values.
        String content = "// Arbiter preset - hot-reload will apply immediately\n" +
            "{ \"mode\": \"" + modeName + "\" }\n";
        try {
            // Nothing here touches configRef, so without a running watcher the new mode takes
            // effect only at the next explicit load.
            Files.writeString(configPath, content);
            LOGGER.info("Arbiter: saved mode '{}' to {}", modeName, configPath);
        } catch (IOException e) {
            LOGGER.error("Failed to write mode to arbiter.json5", e);
        }
    }

    public void setOnReloadCallback(Runnable callback) {
        // Volatile so the watcher thread sees the latest callback; it runs after each reload
        // attempt even when load kept the previous config, because load reports failures only
        // through the log.
        this.onReloadCallback = callback;
    }

    /** Starts a daemon thread that watches for config file changes and hot-reloads. */
    public void startWatchThread() {
        // Each call starts another watcher thread, so this should be called once. The thread is a
        // daemon so it does not keep the JVM alive at shutdown. execute, not submit, so that an
        // exception ending the thread is reported rather than kept in a discarded Future.
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Arbiter-ConfigWatcher");
            t.setDaemon(true);
            return t;
        }).execute(this::watchLoop);
        LOGGER.info("Arbiter config watch thread started");
    }

    private void writeDefaults() {
        // The text is JSON5 with comments and trailing commas, holding the same values as the
        // field defaults in ArbiterConfig and an empty dimensions object.
        String defaults = "// Arbiter configuration - changes are hot-reloaded automatically (no restart needed)\n{\n    // \u2500\u2500 Preset Mode \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n    // Quick-start preset. Options: \"custom\", \"aggressive\", \"warden\", \"calm\"\n    // \"custom\" uses all fields below as-is. Any other value overwrites them on load.\n    // Use: /arbiter mode <name>\n    \"mode\": \"custom\",\n\n    // \u2500\u2500 Timing \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n    // How often to run a scheduled clear, in seconds.\n    \"clearIntervalSeconds\": 300,\n    // How many seconds before the clear to show the bossbar countdown.\n    \"warningStartSeconds\": 30,\n\n    // \u2500\u2500 Thresholds \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n    // Minimum number of item entities on the ground to trigger a clear. 0 = always clear.\n    \"itemCountThreshold\": 100,\n    // Auto-clear when TPS drops below this value. 0.0 = disabled.\n    \"emergencyTpsThreshold\": 15.0,\n    // Minimum seconds between successive emergency clears.\n    \"emergencyClearCooldownSeconds\": 60,\n\n    // \u2500\u2500 Item Protection \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n    // Protect items that have been renamed at an anvil.\n    \"protectNamedItems\": true,\n    // Protect items that carry any enchantment.\n    \"protectEnchantedItems\": true,\n    // Minimum vanilla rarity to auto-protect.\n    // COMMON = most items | UNCOMMON = saddles/name tags/golden apples\n    // RARE = tridents/music discs/ender pearls/elytra | EPIC = enchanted golden apple only\n    \"protectRarityMinimum\": \"RARE\",\n    // Protect items within this many blocks of any online player. 0 = disabled.\n    \"playerProximityRadius\": 10,\n\n    // \u2500\u2500 Mod & Item Lists \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n    // All items from these mod namespaces are always protected.\n    \"protectedNamespaces\": [\n        \"cobblemon\",\n    ],\n    // Specific item IDs that are always protected (regardless of rarity).\n    \"protectedItems\": [\n        \"minecraft:nether_star\",\n        \"minecraft:elytra\",\n        \"minecraft:dragon_egg\",\n        \"minecraft:totem_of_undying\",\n    ],\n    // Per-namespace clearing priority. Options: PROTECT, LOW, NORMAL, HIGH, BLACKLIST\n    \"namespaceTiers\": {\n        \"minecraft\": \"NORMAL\",\n        \"create\": \"NORMAL\",\n    },\n    // Per-item overrides - these win over ALL other rules.\n    // BLACKLIST = always clear | PROTECT = always keep\n    \"itemOverrides\": {\n        \"minecraft:dirt\": \"BLACKLIST\",\n        \"minecraft:cobblestone\": \"BLACKLIST\",\n        \"minecraft:netherite_ingot\": \"PROTECT\",\n    },\n\n    // \u2500\u2500 Display \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n    // Show a bossbar countdown before each scheduled clear.\n    \"bossbarEnabled\": true,\n    // Bossbar segment style. Options: PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20\n    \"bossbarStyle\": \"NOTCHED_10\",\n    // Seconds at which the bossbar turns yellow.\n    \"bossbarYellowThresholdSeconds\": 15,\n    // Seconds at which the bossbar turns red.\n    \"bossbarRedThresholdSeconds\": 5,\n    // Show an actionbar message in addition to the bossbar.\n    \"actionbarWarningsEnabled\": false,\n\n    // \u2500\u2500 Per-Dimension Overrides \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n    // Override any setting per dimension. Omitted fields inherit global values.\n    // Example: \"minecraft:the_nether\": { \"clearIntervalSeconds\": 180 }\n    \"dimensions\": { },\n\n    // \u2500\u2500 Logging & Broadcast \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n    // Log clear results to the server console.\n    \"logClearsToConsole\": true,\n    // Broadcast clear results to all players in chat.\n    \"broadcastClearResults\": true,\n}\n";
        try {
            // Creates the config directory first in case it does not exist yet; with the watcher
            // running, this write itself raises an event that triggers another load.
            Files.createDirectories(configPath.getParent());
            Files.writeString(configPath, defaults);
            LOGGER.info("Created default config at {}", configPath);
        } catch (IOException e) {
            LOGGER.error("Failed to write default arbiter.json5", e);
        }
    }

    private void watchLoop() {
        // WatchService registers directories, not single files, so the whole config directory is
        // watched and events are narrowed to the config file below.
        Path configDir = configPath.getParent();
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
            // Create events are registered too, because an editor that saves to a temporary file
            // and renames it over arbiter.json5 produces only a create event. Deleting is not
            // observed.
            configDir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);

            // Exits when the thread is interrupted or the key becomes invalid; leaving the try
            // block closes the WatchService.
            while (!Thread.currentThread().isInterrupted()) {
                WatchKey key;
                try {
                    key = watcher.take();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    // OVERFLOW means events were dropped and may carry no file name, so it is
                    // skipped rather than read through context().
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) continue;
                    // context() is the file name relative to the watched directory, so a plain
                    // name comparison is enough.
                    String changedFile = event.context().toString();
                    if (!CONFIG_FILENAME.equals(changedFile)) continue;

                    // Brief debounce before reloading
                    try {
                        // The 500 ms pause gives a writer time to finish before parsing; each
                        // matching event sleeps and reloads separately, so a save that raises both
                        // a create and a modify event reloads twice.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // This break leaves only the event loop; the restored interrupt flag then
                        // ends the outer while after the key is reset.
                        break;
                    }

                    LOGGER.info("Config file modified - reloading arbiter.json5");
                    // Runs on this thread, so the callback below always sees the outcome of this
                    // load.
                    load();

                    // Run the reload callback on this watcher thread
                    Runnable cb = onReloadCallback;
                    // Read once into a local so a concurrent setOnReloadCallback cannot make the
                    // null check and the call see different values.
                    if (cb != null) cb.run();
                }

                // reset returns false once the directory is no longer accessible, after which no
                // further events arrive, so the loop stops.
                if (!key.reset()) {
                    LOGGER.warn("Config directory watch key invalidated - hot-reload disabled");
                    break;
                }
            }
        } catch (IOException e) {
            // Only setup failures reach here; hot-reload then stays off while the config already
            // loaded keeps working.
            LOGGER.error("Failed to initialise config WatchService - hot-reload disabled", e);
        }
    }
}
