/*
 * Clearing tiers matching the names allowed in namespaceTiers and itemOverrides; priority ranks
 * them from PROTECT at -1 to BLACKLIST at 3.
 */
package com.prirerex.config;

public enum ItemTier {
    BLACKLIST(3),   // always clear
    PROTECT(-1),    // never clear
    HIGH(2),
    NORMAL(1),
    LOW(0);

    public final int priority;

    ItemTier(int priority) {
        this.priority = priority;
    }

    public boolean isProtected() { return this == PROTECT; }
    public boolean isBlacklisted() { return this == BLACKLIST; }
}
