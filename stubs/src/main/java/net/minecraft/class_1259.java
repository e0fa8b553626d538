package net.minecraft;

/** Stand-in for Minecraft's BossBar (intermediary name kept): title, colour, style and progress. */
public abstract class class_1259 {
    /**
     * Minecraft's colour enum also has pink, blue, purple and white; this stub keeps only three.
     */
    public enum class_1260 {
        field_5785("green"), field_5782("yellow"), field_5784("red");

        public final String label;

        class_1260(String label) { this.label = label; }
    }

    public enum class_1261 {
        field_5795("PROGRESS"), field_5796("NOTCHED_6"), field_5791("NOTCHED_10"), field_5793("NOTCHED_12"), field_5790("NOTCHED_20");

        public final String label;

        class_1261(String label) { this.label = label; }
    }

    private class_2561 name;
    private class_1260 color;
    private final class_1261 style;
    private float percent = 1.0f;

    protected class_1259(class_2561 name, class_1260 color, class_1261 style) {
        this.name = name;
        this.color = color;
        this.style = style;
    }

    public void method_5408(float percent) { this.percent = percent; }

    public void method_5413(class_2561 name) { this.name = name; }

    public void method_5416(class_1260 color) { this.color = color; }

    public class_1260 method_5420() { return color; }

    @Override public String toString() {
        return name.getString() + " | colour " + color.label + " | style " + style.label + " | " + Math.round(percent * 100) + "%";
    }
}
