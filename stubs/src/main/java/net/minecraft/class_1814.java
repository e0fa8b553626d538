package net.minecraft;

/** Stand-in for Minecraft's Rarity (intermediary name kept), declared in rising order: COMMON, UNCOMMON, RARE, EPIC. */
public enum class_1814 {
    field_8906("COMMON"),
    field_8907("UNCOMMON"),
    field_8903("RARE"),
    field_8904("EPIC");

    public final String label;

    class_1814(String label) { this.label = label; }
}
