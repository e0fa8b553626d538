package net.minecraft;

/** Stand-in for Minecraft's ComponentType (intermediary name kept): the key of a stack's data component. */
public final class class_9331<T> {
    private final String name;

    public class_9331(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
