/*
 * Checks how the config layer gets its values: merging the global config with an optional
 * per-dimension override, clamping out-of-range fields, applying the named presets, and loading
 * the JSON5 file. The loading test points FabricLoader at a temporary game directory first, so
 * load and the presets' manager read and write only there.
 */
package com.prirerex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1259;
import net.minecraft.class_1814;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5321;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ResolvedConfig.merge, ArbiterConfig.clampToValidRanges and ConfigManager's presets and loading. */
class ConfigTest {

    @Test
    void mergeCopiesTheGlobalValuesWithoutAnOverride() {
        ArbiterConfig global = new ArbiterConfig();
        // A null override makes merge copy every global value; rarity and bossbar style strings
        // come out as their enum values.
        ResolvedConfig resolved = ResolvedConfig.merge(global, null);

        assertEquals(300, resolved.clearIntervalSeconds);
        assertEquals(class_1814.field_8903, resolved.protectRarityMinimum);
        assertEquals(class_1259.class_1261.field_5791, resolved.bossbarStyle);
        assertEquals(global.protectedItems, resolved.protectedItems);
        // The default item overrides already blacklist dirt.
        assertEquals(ItemTier.BLACKLIST, resolved.itemOverrides.get("minecraft:dirt"));
    }

    @Test
    void anOverrideReplacesScalarsAndWholeListsAndMapsAndAnUnknownTierBecomesNormal() {
        ArbiterConfig global = new ArbiterConfig();
        DimensionOverride override = new DimensionOverride();
        override.clearIntervalSeconds = 60;
        // Lowercase "epic" is accepted and resolves to the same value as EPIC.
        override.protectRarityMinimum = "epic";
        override.protectedItems = List.of("minecraft:beacon");
        // An empty list replaces the global list; it does not fall back to it.
        override.protectedNamespaces = List.of();
        // "SOMETIMES" is no known tier, so merge turns it into NORMAL rather than failing.
        override.itemOverrides = Map.of("minecraft:gravel", "BLACKLIST", "minecraft:sand", "SOMETIMES");
        ResolvedConfig resolved = ResolvedConfig.merge(global, override);

        assertEquals(60, resolved.clearIntervalSeconds);
        // A field the override leaves unset falls back to the global value.
        assertEquals(global.warningStartSeconds, resolved.warningStartSeconds);
        assertEquals(class_1814.field_8904, resolved.protectRarityMinimum);
        assertEquals(List.of("minecraft:beacon"), resolved.protectedItems);
        assertEquals(List.of(), resolved.protectedNamespaces);
        assertEquals(Map.of("minecraft:gravel", ItemTier.BLACKLIST, "minecraft:sand", ItemTier.NORMAL), resolved.itemOverrides);
        // namespaceTiers was not overridden, so the global entry for minecraft stays.
        assertEquals(ItemTier.NORMAL, resolved.namespaceTiers.get("minecraft"));
    }

    @Test
    void clampKeepsValuesInRange() {
        ArbiterConfig config = new ArbiterConfig();
        config.clearIntervalSeconds = 5;
        config.warningStartSeconds = 90;
        config.itemCountThreshold = -3;
        config.emergencyTpsThreshold = 25.0;
        config.playerProximityRadius = -1;
        config.bossbarYellowThresholdSeconds = 5;
        config.bossbarRedThresholdSeconds = 5;
        config.clampToValidRanges();

        // The interval has a minimum of 10.
        assertEquals(10, config.clearIntervalSeconds);
        // The warning start must stay below the interval: 10 − 1 = 9.
        assertEquals(9, config.warningStartSeconds);
        assertEquals(0, config.itemCountThreshold);
        assertEquals(20.0, config.emergencyTpsThreshold);
        assertEquals(0, config.playerProximityRadius);
        // Red must stay below yellow: 5 − 1 = 4.
        assertEquals(4, config.bossbarRedThresholdSeconds);

        config.bossbarYellowThresholdSeconds = 0;
        config.clampToValidRanges();
        // With yellow at 0, red cannot go below 0, so it stays at 0 instead of becoming −1.
        assertEquals(0, config.bossbarRedThresholdSeconds);
    }

    @Test
    void presetsOverwriteTheirFieldsAndLeaveTheRest(@TempDir Path gameDir) {
        // Points the loader at the temporary directory, so the manager's config file lands there.
        FabricLoader.getInstance().setGameDir(gameDir);
        ConfigManager manager = new ConfigManager();
        String[] modes = {"aggressive", "warden", "calm"};
        int[] intervals = {60, 180, 600};
        int[] thresholds = {0, 50, 200};
        String[] rarities = {"EPIC", "RARE", "UNCOMMON"};
        String[] styles = {"PROGRESS", "NOTCHED_10", "NOTCHED_20"};
        for (int i = 0; i < modes.length; i++) {
            ArbiterConfig config = new ArbiterConfig();
            config.mode = modes[i];
            config.bossbarYellowThresholdSeconds = 12;
            manager.applyModePreset(config);
            assertEquals(intervals[i], config.clearIntervalSeconds, modes[i]);
            assertEquals(thresholds[i], config.itemCountThreshold, modes[i]);
            assertEquals(rarities[i], config.protectRarityMinimum, modes[i]);
            assertEquals(styles[i], config.bossbarStyle, modes[i]);
            // The yellow threshold is not part of any preset, so the 12 set by hand survives.
            assertEquals(12, config.bossbarYellowThresholdSeconds, modes[i]);
        }
        ArbiterConfig unknown = new ArbiterConfig();
        // Mode names are matched with case: "Warden" is unknown, so nothing changes and the
        // interval stays 42.
        unknown.mode = "Warden";
        unknown.clearIntervalSeconds = 42;
        manager.applyModePreset(unknown);
        assertEquals(42, unknown.clearIntervalSeconds);
    }

    @Test
    void loadWritesDefaultsReadsJson5AndKeepsThePreviousConfigWhenTheFileIsMalformed(@TempDir Path gameDir) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        Path file = gameDir.resolve("config/arbiter.json5");
        ConfigManager manager = new ConfigManager();
        manager.load();
        assertTrue(Files.readString(file).contains("\"clearIntervalSeconds\": 300"));

        // The comment and trailing commas are JSON5. The interval of 5 is clamped to 10 on load.
        Files.writeString(file, "// edited\n{ \"clearIntervalSeconds\": 5, \"dimensions\": { \"minecraft:the_end\": { \"itemCountThreshold\": 7, }, }, }");
        manager.load();
        assertEquals(10, manager.getRawConfig().clearIntervalSeconds);
        // The key built from "the_end" finds the file's "minecraft:the_end" entry.
        class_5321<class_1937> end = new class_5321<>(class_2960.method_12829("the_end"));
        assertEquals(7, manager.getResolvedConfig(end).itemCountThreshold);
        // A world with no entry gets the global threshold of 100.
        assertEquals(100, manager.getResolvedConfig(class_1937.field_25179).itemCountThreshold);

        // The brace is never closed, so load keeps the previous config and the interval stays 10.
        Files.writeString(file, "{ \"clearIntervalSeconds\": 120 ");
        manager.load();
        assertEquals(10, manager.getRawConfig().clearIntervalSeconds);
    }
}
