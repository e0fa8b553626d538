package net.minecraft;

/** Stand-in for Minecraft's RegistryKey (intermediary name kept): keys with equal ids are equal. */
public final class class_5321<T> {
    private final class_2960 id;

    public class_5321(class_2960 id) { this.id = id; }

    public class_2960 method_29177() { return id; }

    @Override public String toString() { return id.toString(); }

    @Override public boolean equals(Object o) { return o instanceof class_5321<?> other && id.equals(other.id); }

    @Override public int hashCode() { return id.hashCode(); }
}
