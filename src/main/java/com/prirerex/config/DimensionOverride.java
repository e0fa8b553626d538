/*
 * Holds one dimension's optional settings, read from an entry in ArbiterConfig.dimensions keyed by
 * dimension ID; each field matches the global field of the same name in a nullable form so that
 * null can mean not set. ConfigManager passes it, or null when the dimension has no entry, to
 * ResolvedConfig.merge.
 */
package com.prirerex.config;

import java.util.List;
import java.util.Map;

/**
 * Per-dimension config overrides. All fields are nullable;
 * non-null values take priority over the global defaults.
 */
public class DimensionOverride {
    public Integer clearIntervalSeconds = null;
    public Integer warningStartSeconds = null;
    public Integer itemCountThreshold = null;
    public Double emergencyTpsThreshold = null;
    public Integer emergencyClearCooldownSeconds = null;
    public Boolean protectNamedItems = null;
    public Boolean protectEnchantedItems = null;
    public String protectRarityMinimum = null;
    public Integer playerProximityRadius = null;
    public List<String> protectedNamespaces = null;
    public List<String> protectedItems = null;
    public Map<String, String> namespaceTiers = null;
    public Map<String, String> itemOverrides = null;
    public Boolean bossbarEnabled = null;
    public String bossbarStyle = null;
    public Integer bossbarYellowThresholdSeconds = null;
    public Integer bossbarRedThresholdSeconds = null;
    public Boolean actionbarWarningsEnabled = null;
    public Boolean logClearsToConsole = null;
    public Boolean broadcastClearResults = null;
}
