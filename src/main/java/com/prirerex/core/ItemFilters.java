package com.prirerex.core;

import com.prirerex.config.ItemTier;
import com.prirerex.config.ResolvedConfig;

import java.util.List;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * Pure predicate logic that decides whether an individual item entity should be spared
 * from removal. All checks are performed against the {@link ResolvedConfig} and the entity /
 * world state. This class is side-effect-free; it just answers "should I keep this?".
 *
 * <p>Priority order (highest to lowest):</p>
 * <ol>
 *   <li>Empty stack → never targeted</li>
 *   <li>Explicit per-item override with {@code blacklist: true} → never targeted</li>
 *   <li>Explicit per-item override with {@code protect: true} → always spared</li>
 *   <li>Flat protected-items list → always spared</li>
 *   <li>Protected namespace (flat list) → always spared</li>
 *   <li>Namespace tier entry with {@code protect: true} → always spared</li>
 *   <li>Item rarity ≥ {@code protectRarityMinimum} → spared</li>
 *   <li>Enchanted item (if {@code protectEnchantedItems}) → spared</li>
 *   <li>Named item (if {@code protectNamedItems}) → spared</li>
 *   <li>Player proximity (if {@code playerProximityRadius > 0}) → spared</li>
 * </ol>
 */
public final class ItemFilters {

    private ItemFilters() {}

    /**
     * Returns {@code true} if the given item entity should be spared from removal.
     *
     * @param itemEntity the entity to evaluate
     * @param world      the world it resides in (used for proximity checks)
     * @param config     the resolved (world-specific) configuration
     */
    public static boolean shouldProtect(class_1542 itemEntity, class_3218 world,
                                         ResolvedConfig config) {
        // The item entity, world and config are not null-checked anywhere in this method.
        class_1799 stack = itemEntity.method_6983();

        // ── 1. Empty stack ────────────────────────────────────────────────────
        if (stack.method_7960()) return false;

        // The id is looked up once and reused as the full-id key for the override and flat lists,
        // and as the namespace key.
        class_2960 itemId = getItemId(stack);

        // ── 2 & 3. Per-item overrides (highest priority after empty) ──────────
        ItemTier explicitTier = config.itemOverrides.get(itemId.toString());
        // A per-item override outranks every later step, so a blacklisted item is removed even
        // when a player stands next to it.
        if (explicitTier != null) {
            // Blacklist is tested before protect, so an override with both flags set is still
            // removed.
            if (explicitTier.isBlacklisted()) return false;  // never target
            if (explicitTier.isProtected()) return true;     // always protect
        }

        // ── 4. Flat protected-items list ──────────────────────────────────────
        if (config.protectedItems.contains(itemId.toString())) return true;

        // ── 5. Protected namespace (flat list) ────────────────────────────────
        if (config.protectedNamespaces.contains(itemId.method_12836())) return true;

        // ── 6. Namespace tier entry ───────────────────────────────────────────
        ItemTier namespaceTier = config.namespaceTiers.get(itemId.method_12836());
        if (namespaceTier != null && namespaceTier.isProtected()) return true;

        // ── 7. Rarity check ───────────────────────────────────────────────────
        class_1814 itemRarity = stack.method_57825(class_9334.field_50073, class_1814.field_8906);
        // This relies on the declaration order of the rarity constants, so reordering them
        // changes which items pass. A minimum equal to the first constant spares every stack that
        // reaches this step.
        if (itemRarity.ordinal() >= config.protectRarityMinimum.ordinal()) return true;

        // ── 8. Enchanted item ─────────────────────────────────────────────────
        if (config.protectEnchantedItems && stack.method_7942()) return true;

        // ── 9. Named item ─────────────────────────────────────────────────────
        if (config.protectNamedItems && stack.method_57824(class_9334.field_49631) != null) return true;

        // ── 10. Player proximity ──────────────────────────────────────────────
        if (config.playerProximityRadius > 0 && isNearPlayer(itemEntity, world, config.playerProximityRadius)) {
            return true;
        }

        // An item is removed only if none of the steps above applied.
        return false;
    }

    /**
     * Returns the registry identifier of the item in the given stack.
     */
    public static class_2960 getItemId(class_1799 stack) {
        return class_7923.field_41178.method_10221(stack.method_7909());
    }

    /**
     * Returns the mod namespace of the item in the given stack (e.g. {@code "minecraft"}).
     */
    public static String getNamespace(class_1799 stack) {
        return getItemId(stack).method_12836();
    }

    /**
     * Returns {@code true} if any player in the world is within {@code radiusBlocks} of the entity.
     */
    private static boolean isNearPlayer(class_1542 entity, class_3218 world, int radiusBlocks) {
        // Use squared distance to avoid a sqrt on every check
        double radiusSq = (double) radiusBlocks * radiusBlocks;
        // All players currently in this world
        List<? extends class_1657> players = world.method_18456();
        // Returns at the first player in range. An empty player list means the item is not near
        // anyone.
        for (class_1657 player : players) {
            // The check is inclusive against the squared radius. A radius of 8 gives 64, so an
            // item exactly 8 blocks away is still spared.
            if (player.method_5858(entity) <= radiusSq) {
                return true;
            }
        }
        return false;
    }
}
