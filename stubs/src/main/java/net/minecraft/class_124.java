package net.minecraft;

/** Stand-in for Minecraft's Formatting (intermediary name kept): the colours the mod uses. */
public enum class_124 {
    field_1054("yellow"),
    field_1060("green"),
    field_1061("red"),
    field_1065("gold"),
    field_1068("gray"),
    field_1075("aqua"),
    field_1080("dark_gray");

    public final String label;

    class_124(String label) { this.label = label; }
}
