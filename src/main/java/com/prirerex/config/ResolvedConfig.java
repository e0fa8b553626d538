/*
 * Builds a per-dimension settings snapshot: for each setting, merge takes the dimension override's
 * value when that field is non-null and the global value otherwise. It then turns the
 * string-valued settings (rarity, bossbar style, tier maps) into typed values. merge fills a
 * private Builder, and the private constructor copies it into final fields, so merge is the only
 * way to get an instance. getTierForItem later answers tier lookups against the two parsed tier
 * maps.
 */
package com.prirerex.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1259;
import net.minecraft.class_1814;
import net.minecraft.class_2960;

/**
 * A fully-resolved, immutable config snapshot for one dimension.
 * Created by merging the global config with any dimension override.
 * Overrides take priority -- any field set in a DimensionOverride
 * replaces the corresponding global value here.
 */
public final class ResolvedConfig {

    // Timing
    public final int clearIntervalSeconds;
    public final int warningStartSeconds;

    // Threshold
    public final int itemCountThreshold;

    // Emergency
    public final double emergencyTpsThreshold;
    public final int emergencyClearCooldownSeconds;

    // Protection
    public final boolean protectNamedItems;
    public final boolean protectEnchantedItems;
    /**
     * Never null after merge, because parseRarity returns a constant for every input, including
     * null.
     */
    public final class_1814 protectRarityMinimum;
    public final int playerProximityRadius;
    /**
     * List.copyOf in the constructor rejects a null list or a null element with
     * NullPointerException, so this setting and protectedItems must be non-null in whichever
     * config supplies them.
     */
    public final List<String> protectedNamespaces;
    public final List<String> protectedItems;
    /**
     * Keys are compared against the id's method_12836() value exactly as written, with no case
     * folding. Values are already parsed, and unrecognised tier names have become NORMAL.
     */
    public final Map<String, ItemTier> namespaceTiers;
    /**
     * Keys are matched against the full id's toString() form, so they must be written in that same
     * form to ever hit.
     */
    public final Map<String, ItemTier> itemOverrides;

    // Display
    public final boolean bossbarEnabled;
    /**
     * Never null after merge, because parseBossBarStyle falls back to a fixed constant for null or
     * unknown input.
     */
    public final class_1259.class_1261 bossbarStyle;
    public final int bossbarYellowThresholdSeconds;
    public final int bossbarRedThresholdSeconds;
    public final boolean actionbarWarningsEnabled;

    // Logging
    public final boolean logClearsToConsole;
    public final boolean broadcastClearResults;

    private ResolvedConfig(Builder b) {
        this.clearIntervalSeconds = b.clearIntervalSeconds;
        this.warningStartSeconds = b.warningStartSeconds;
        this.itemCountThreshold = b.itemCountThreshold;
        this.emergencyTpsThreshold = b.emergencyTpsThreshold;
        this.emergencyClearCooldownSeconds = b.emergencyClearCooldownSeconds;
        this.protectNamedItems = b.protectNamedItems;
        this.protectEnchantedItems = b.protectEnchantedItems;
        this.protectRarityMinimum = b.protectRarityMinimum;
        this.playerProximityRadius = b.playerProximityRadius;
        // Copies taken here make the snapshot's collections unmodifiable, so later edits to the
        // source config's lists or maps cannot reach this instance.
        this.protectedNamespaces = List.copyOf(b.protectedNamespaces);
        this.protectedItems = List.copyOf(b.protectedItems);
        this.namespaceTiers = Map.copyOf(b.namespaceTiers);
        this.itemOverrides = Map.copyOf(b.itemOverrides);
        this.bossbarEnabled = b.bossbarEnabled;
        this.bossbarStyle = b.bossbarStyle;
        this.bossbarYellowThresholdSeconds = b.bossbarYellowThresholdSeconds;
        this.bossbarRedThresholdSeconds = b.bossbarRedThresholdSeconds;
        this.actionbarWarningsEnabled = b.actionbarWarningsEnabled;
        this.logClearsToConsole = b.logClearsToConsole;
        this.broadcastClearResults = b.broadcastClearResults;
    }

    /**
     * Resolves the {@link ItemTier} for a given item ID,
     * checking overrides first, then namespace tiers.
     */
    public ItemTier getTierForItem(class_2960 id) {
        // A per-item override always wins over a namespace tier. For example, an item listed in
        // itemOverrides gets that tier even when its namespace is also listed in namespaceTiers.
        // When neither map holds a match, the result is NORMAL.
        String fullId = id.toString();
        // Per-item override
        ItemTier override = itemOverrides.get(fullId);
        if (override != null) return override;
        // Namespace tier
        ItemTier nsTier = namespaceTiers.get(id.method_12836());
        if (nsTier != null) return nsTier;
        // Default
        return ItemTier.NORMAL;
    }

    /**
     * Merges the global config with optional dimension override values.
     */
    public static ResolvedConfig merge(ArbiterConfig global, DimensionOverride override) {
        // Every Builder field is assigned below before the constructor runs. A field left unset
        // would reach the snapshot as 0, false or null.
        Builder b = new Builder();

        // Only a null override field falls through to the global value. When override itself is
        // null, every setting comes from the global config.
        b.clearIntervalSeconds = override != null && override.clearIntervalSeconds != null
                ? override.clearIntervalSeconds : global.clearIntervalSeconds;

        b.warningStartSeconds = override != null && override.warningStartSeconds != null
                ? override.warningStartSeconds : global.warningStartSeconds;

        b.itemCountThreshold = override != null && override.itemCountThreshold != null
                ? override.itemCountThreshold : global.itemCountThreshold;

        b.emergencyTpsThreshold = override != null && override.emergencyTpsThreshold != null
                ? override.emergencyTpsThreshold : global.emergencyTpsThreshold;

        b.emergencyClearCooldownSeconds = override != null && override.emergencyClearCooldownSeconds != null
                ? override.emergencyClearCooldownSeconds : global.emergencyClearCooldownSeconds;

        b.protectNamedItems = override != null && override.protectNamedItems != null
                ? override.protectNamedItems : global.protectNamedItems;

        b.protectEnchantedItems = override != null && override.protectEnchantedItems != null
                ? override.protectEnchantedItems : global.protectEnchantedItems;

        // The raw string is chosen first and parsed afterwards. An invalid string in the override
        // therefore falls back to the parser's default, not to the global value.
        String rarityStr = override != null && override.protectRarityMinimum != null
                ? override.protectRarityMinimum : global.protectRarityMinimum;
        b.protectRarityMinimum = parseRarity(rarityStr);

        b.playerProximityRadius = override != null && override.playerProximityRadius != null
                ? override.playerProximityRadius : global.playerProximityRadius;

        // An override list replaces the global list as a whole rather than adding to it. Even an
        // empty override list wins, since only null falls through.
        b.protectedNamespaces = override != null && override.protectedNamespaces != null
                ? override.protectedNamespaces : global.protectedNamespaces;

        b.protectedItems = override != null && override.protectedItems != null
                ? override.protectedItems : global.protectedItems;

        // Maps are replaced whole as well. An override with a single namespace entry discards
        // every global namespace tier.
        Map<String, String> rawNsTiers = override != null && override.namespaceTiers != null
                ? override.namespaceTiers : global.namespaceTiers;
        b.namespaceTiers = parseTierMap(rawNsTiers);

        Map<String, String> rawOverrides = override != null && override.itemOverrides != null
                ? override.itemOverrides : global.itemOverrides;
        b.itemOverrides = parseTierMap(rawOverrides);

        b.bossbarEnabled = override != null && override.bossbarEnabled != null
                ? override.bossbarEnabled : global.bossbarEnabled;

        // As with rarity, a bad override string is resolved by the parser's default rather than by
        // the global style.
        String styleStr = override != null && override.bossbarStyle != null
                ? override.bossbarStyle : global.bossbarStyle;
        b.bossbarStyle = parseBossBarStyle(styleStr);

        b.bossbarYellowThresholdSeconds = override != null && override.bossbarYellowThresholdSeconds != null
                ? override.bossbarYellowThresholdSeconds : global.bossbarYellowThresholdSeconds;

        b.bossbarRedThresholdSeconds = override != null && override.bossbarRedThresholdSeconds != null
                ? override.bossbarRedThresholdSeconds : global.bossbarRedThresholdSeconds;

        b.actionbarWarningsEnabled = override != null && override.actionbarWarningsEnabled != null
                ? override.actionbarWarningsEnabled : global.actionbarWarningsEnabled;

        b.logClearsToConsole = override != null && override.logClearsToConsole != null
                ? override.logClearsToConsole : global.logClearsToConsole;

        b.broadcastClearResults = override != null && override.broadcastClearResults != null
                ? override.broadcastClearResults : global.broadcastClearResults;

        // Collections are copied in the constructor, so the Builder's HashMaps and lists are not
        // shared with the result.
        return new ResolvedConfig(b);
    }

    // -------------------------------------------------------------------------

    private static class_1814 parseRarity(String raw) {
        // Matching ignores case through toUpperCase, so "epic" resolves like "EPIC". Null and
        // unrecognised text such as "legendary" both give the same constant as "RARE".
        if (raw == null) return class_1814.field_8903;
        return switch (raw.toUpperCase()) {
            case "COMMON"   -> class_1814.field_8906;
            case "UNCOMMON" -> class_1814.field_8907;
            case "RARE"     -> class_1814.field_8903;
            case "EPIC"     -> class_1814.field_8904;
            default         -> class_1814.field_8903;
        };
    }

    /**
     * Each value is upper-cased and resolved with ItemTier.valueOf. A name with no matching
     * constant throws IllegalArgumentException, which is caught and stored as NORMAL, so "bogus"
     * becomes NORMAL. Keys are kept unchanged. A null value would throw NullPointerException from
     * toUpperCase, and that exception is not caught here.
     */
    private static Map<String, ItemTier> parseTierMap(Map<String, String> raw) {
        HashMap<String, ItemTier> result = new HashMap<>();
        // A null source map yields an empty map, so lookups in getTierForItem simply miss.
        if (raw == null) return result;
        for (Map.Entry<String, String> e : raw.entrySet()) {
            try {
                result.put(e.getKey(), ItemTier.valueOf(e.getValue().toUpperCase()));
            } catch (IllegalArgumentException ignored) {
                result.put(e.getKey(), ItemTier.NORMAL);
            }
        }
        return result;
    }

    /**
     * Null input and unknown names such as "notched_8" both give the same constant as
     * "NOTCHED_10". Other names are matched regardless of case.
     */
    private static class_1259.class_1261 parseBossBarStyle(String raw) {
        if (raw == null) return class_1259.class_1261.field_5791;
        return switch (raw.toUpperCase()) {
            case "PROGRESS"    -> class_1259.class_1261.field_5795;
            case "NOTCHED_6"   -> class_1259.class_1261.field_5796;
            case "NOTCHED_10"  -> class_1259.class_1261.field_5791;
            case "NOTCHED_12"  -> class_1259.class_1261.field_5793;
            case "NOTCHED_20"  -> class_1259.class_1261.field_5790;
            default            -> class_1259.class_1261.field_5791;
        };
    }

    // -------------------------------------------------------------------------

    private static final class Builder {
        /**
         * These are mutable scratch fields visible only inside this class. merge writes them once,
         * and the constructor reads them once.
         */
        int clearIntervalSeconds;
        int warningStartSeconds;
        int itemCountThreshold;
        double emergencyTpsThreshold;
        int emergencyClearCooldownSeconds;
        boolean protectNamedItems;
        boolean protectEnchantedItems;
        class_1814 protectRarityMinimum;
        int playerProximityRadius;
        List<String> protectedNamespaces;
        List<String> protectedItems;
        Map<String, ItemTier> namespaceTiers;
        Map<String, ItemTier> itemOverrides;
        boolean bossbarEnabled;
        class_1259.class_1261 bossbarStyle;
        int bossbarYellowThresholdSeconds;
        int bossbarRedThresholdSeconds;
        boolean actionbarWarningsEnabled;
        boolean logClearsToConsole;
        boolean broadcastClearResults;
    }
}
