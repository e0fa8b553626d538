package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's ItemStack (intermediary name kept): an item, a count, data components and an enchanted flag. */
public final class class_1799 {
    private final class_1792 item;
    private final int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();
    private boolean enchanted;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() { return item == null || count <= 0; }

    public class_1792 method_7909() { return item; }

    public boolean method_7942() { return enchanted; }

    /** The component's value, or null when the stack has none. */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) { return (T) components.get(type); }

    @SuppressWarnings("unchecked")
    public <T> T method_57825(class_9331<? extends T> type, T fallback) { return (T) components.getOrDefault(type, fallback); }

    /** Sets a component's value. */
    public <T> void set(class_9331<? super T> type, T value) { components.put(type, value); }

    public void setEnchanted(boolean enchanted) { this.enchanted = enchanted; }
}
