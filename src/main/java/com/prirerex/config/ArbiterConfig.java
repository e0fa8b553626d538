package com.prirerex.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** POJO mapped directly from arbiter.json5 by Jankson. */
public class ArbiterConfig {

    // ── Mode preset ───────────────────────────────────────────────────────────
    /**
     * Quick-start preset. When set to anything other than "custom", Arbiter
     * overwrites the individual settings below on load/reload so you get the
     * intended behaviour without touching each field.
     *
     * Options:
     *  "custom"     — use the individual fields below as-is
     *  "aggressive" — clears often, no item threshold, no name/enchantment protection
     *  "warden"     — balanced settings
     *  "calm"       — infrequent clears, high threshold, protects uncommon/named/enchanted
     *
     * Use instead: /arbiter mode <preset>
     */
    public String mode = "custom";

    // ── Timing ────────────────────────────────────────────────────────────────
    /** Seconds between scheduled clears. Minimum 10. */
    public int clearIntervalSeconds = 300;
    /** Seconds before a clear to start the bossbar countdown. */
    public int warningStartSeconds = 30;

    // ── Thresholds ────────────────────────────────────────────────────────────
    /** Minimum item entities on the ground to trigger a regular clear. 0 = always clear. */
    public int itemCountThreshold = 100;
    /** Server TPS below which an emergency clear is triggered. 0.0 = disabled. */
    public double emergencyTpsThreshold = 15.0;
    /** Minimum seconds between two emergency clears. */
    public int emergencyClearCooldownSeconds = 60;

    // ── Item protection ───────────────────────────────────────────────────────
    /** Never clear items that have been renamed at an anvil. */
    public boolean protectNamedItems = true;
    /** Never clear items that carry any enchantment. */
    public boolean protectEnchantedItems = true;
    /**
     * Minimum vanilla rarity to protect.
     * COMMON = most items | UNCOMMON = saddles/name tags/golden apples |
     * RARE   = tridents/music discs/ender pearls/elytra | EPIC = enchanted golden apple
     */
    public String protectRarityMinimum = "RARE";
    /** Protect items within this many blocks of any online player. 0 = disabled. */
    public int playerProximityRadius = 10;

    // ── Mod list ──────────────────────────────────────────────────────────────
    /** All items from these namespaces are always protected. */
    public List<String> protectedNamespaces = new ArrayList<>(List.of("cobblemon"));
    /** Specific item IDs that are always protected regardless of rarity. */
    public List<String> protectedItems = new ArrayList<>(List.of(
        "minecraft:nether_star",
        "minecraft:elytra",
        "minecraft:dragon_egg",
        "minecraft:totem_of_undying"
    ));
    /** Per-namespace clearing priority: PROTECT, LOW, NORMAL, HIGH, BLACKLIST. */
    public Map<String, String> namespaceTiers = new HashMap<>(Map.of(
        "minecraft", "NORMAL",
        "create",    "NORMAL"
    ));
    /** Per-item overrides — these win over the namespace and rarity rules. */
    public Map<String, String> itemOverrides = new HashMap<>(Map.of(
        "minecraft:dirt",           "BLACKLIST",
        "minecraft:cobblestone",    "BLACKLIST",
        "minecraft:netherite_ingot","PROTECT"
    ));

    // ── Display ───────────────────────────────────────────────────────────────
    public boolean bossbarEnabled = true;
    /** PROGRESS | NOTCHED_6 | NOTCHED_10 | NOTCHED_12 | NOTCHED_20 */
    public String bossbarStyle = "NOTCHED_10";
    /** Seconds at or below which the bossbar turns yellow. */
    public int bossbarYellowThresholdSeconds = 15;
    /** Seconds at or below which the bossbar turns red. */
    public int bossbarRedThresholdSeconds = 5;
    public boolean actionbarWarningsEnabled = false;

    // ── Per-dimension overrides ───────────────────────────────────────────────
    /** Key = dimension ID (e.g. "minecraft:the_nether"). Omitted fields inherit global values. */
    public Map<String, DimensionOverride> dimensions = new HashMap<>();

    // ── Logging & broadcast ───────────────────────────────────────────────────
    public boolean logClearsToConsole = true;
    public boolean broadcastClearResults = true;

    /** Clamps fields that could cause nonsensical behaviour to valid ranges. */
    public void clampToValidRanges() {
        // Runs first because the warning clamp below depends on the final interval. For example, 5
        // becomes 10.
        clearIntervalSeconds = Math.max(10, clearIntervalSeconds);
        // Keeps the countdown shorter than the interval. For example, interval 60 and warning 90
        // give 59, and a negative warning gives 0.
        warningStartSeconds = Math.max(0, Math.min(warningStartSeconds, clearIntervalSeconds - 1));
        itemCountThreshold = Math.max(0, itemCountThreshold);
        // TPS is kept within 0 to 20, so 25.0 becomes 20.0. The disabled value 0.0 passes through
        // unchanged.
        emergencyTpsThreshold = Math.max(0.0, Math.min(emergencyTpsThreshold, 20.0));
        emergencyClearCooldownSeconds = Math.max(0, emergencyClearCooldownSeconds);
        playerProximityRadius = Math.max(0, playerProximityRadius);
        bossbarYellowThresholdSeconds = Math.max(0, bossbarYellowThresholdSeconds);
        bossbarRedThresholdSeconds = Math.max(0, bossbarRedThresholdSeconds);
        // Keep the red threshold below the yellow one (never below 0)
        if (bossbarRedThresholdSeconds >= bossbarYellowThresholdSeconds) {
            // If yellow is 0, red also becomes 0, so the two can still be equal at zero. Otherwise
            // yellow 5 and red 5 give red 4.
            bossbarRedThresholdSeconds = Math.max(0, bossbarYellowThresholdSeconds - 1);
        }
    }
}
