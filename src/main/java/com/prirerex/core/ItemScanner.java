package com.prirerex.core;

import com.prirerex.config.ResolvedConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1542;
import net.minecraft.class_3218;
import net.minecraft.class_5575;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans a server world for item entities, applies protection logic, and returns the
 * set of items that should be removed. This is intentionally a pure function — it does not
 * remove any items, emit messages, or modify any state.
 */
public final class ItemScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger("Arbiter/ItemScanner");

    private ItemScanner() {}

    /**
     * Scans all item entities in {@code world}, applies {@link ItemFilters#shouldProtect}, and
     * returns a {@link ScanResult} describing what is to be removed and what is protected.
     *
     * @param world  the server world to scan
     * @param config the resolved (world-specific) configuration
     * @return the scan result
     */
    public static ScanResult scan(class_3218 world, ResolvedConfig config) {
        // The predicate accepts every entity, so totalFound counts protected items as well as
        // removable ones.
        List<? extends class_1542> allItems = world.method_18198(
                class_5575.method_31795(class_1542.class),
                itemEntity -> true   // collect all first, then filter in bulk
        );

        // Presized to the full count because, at most, every entity is removed.
        List<class_1542> toRemove = new ArrayList<>(allItems.size());
        for (class_1542 entity : allItems) {
            if (!ItemFilters.shouldProtect(entity, world, config)) {
                toRemove.add(entity);
            }
        }

        // The protected count is derived rather than counted. For example, 120 found with 90 to
        // remove gives 30 protected.
        LOGGER.debug("Scan in {}: {} total, {} to remove, {} protected",
                world.method_27983().method_29177(),
                allItems.size(),
                toRemove.size(),
                allItems.size() - toRemove.size());

        return new ScanResult(toRemove, allItems.size());
    }

    /**
     * Counts the total number of item entities in a world without applying any filters.
     */
    public static int countAll(class_3218 world) {
        // This is the same query as scan with no protection filtering, so it counts what scan
        // reports as totalFound.
        return world.method_18198(
                class_5575.method_31795(class_1542.class),
                e -> true
        ).size();
    }
}
