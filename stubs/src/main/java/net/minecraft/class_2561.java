package net.minecraft;

/** Stand-in for Minecraft's Text and its mutable form (intermediary name kept): a literal string with one formatting. */
public class class_2561 {
    private final String text;
    private class_124 formatting;

    private class_2561(String text) { this.text = text; }

    public static class_2561 method_43470(String text) { return new class_2561(text); }

    public class_2561 method_27692(class_124 formatting) {
        this.formatting = formatting;
        return this;
    }

    public String getString() { return text; }

    /** The text, then its colour in brackets where it has one, as the stand-in's console prints it. */
    @Override public String toString() { return formatting == null ? text : text + " (" + formatting.label + ")"; }
}
