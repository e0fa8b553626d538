package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for Minecraft's Registry (intermediary name kept): entries and their ids. The stand-in ships no game
 * content, so an entry is made on its id's first use.
 */
public final class class_2378<T> {
    private final Map<class_2960, T> byId = new ConcurrentHashMap<>();
    private final Map<T, class_2960> ids = new ConcurrentHashMap<>();
    private final Supplier<T> factory;

    public class_2378(Supplier<T> factory) { this.factory = factory; }

    /** The id of an entry. */
    public class_2960 method_10221(T entry) { return ids.get(entry); }

    public T getOrCreate(class_2960 id) {
        return byId.computeIfAbsent(id, key -> {
            T entry = factory.get();
            ids.put(entry, key);
            return entry;
        });
    }
}
