package com.prirerex.core;

import java.util.List;

import net.minecraft.class_1542;

/**
 * Immutable result of a world scan.
 *
 * @param toRemove    Item entities that passed the protection check and should be removed.
 * @param totalFound  Total number of item entities found before protection filtering.
 */
public record ScanResult(List<class_1542> toRemove, int totalFound) {

    /** Number of items that will be removed. */
    public int removeCount() {
        return toRemove.size();
    }

    /** Number of items that were found but not removed (protected by filters). */
    public int protectedCount() {
        // This assumes every entry in toRemove is among the totalFound entities, as scan builds
        // it. Otherwise the result can go negative.
        return totalFound - toRemove.size();
    }
}
