package net.minecraft;

/** Stand-in for Minecraft's TypeFilter (intermediary name kept): picks the entities of one class. */
public final class class_5575<T> {
    private final Class<T> type;

    private class_5575(Class<T> type) { this.type = type; }

    public static <T> class_5575<T> method_31795(Class<T> type) { return new class_5575<>(type); }

    /** The entity as this filter's type, or null when it is of another. */
    public T method_31796(Object entity) { return type.isInstance(entity) ? type.cast(entity) : null; }
}
