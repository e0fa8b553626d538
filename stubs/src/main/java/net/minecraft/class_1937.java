package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's World (intermediary name kept): a key, its server, and the entities in it. */
public abstract class class_1937 {
    public static final class_5321<class_1937> field_25179 = new class_5321<>(class_2960.method_12829("minecraft:overworld"));

    private final MinecraftServer server;
    private final class_5321<class_1937> key;
    private final List<class_1297> entities = new CopyOnWriteArrayList<>();

    protected class_1937(MinecraftServer server, class_5321<class_1937> key) {
        this.server = server;
        this.key = key;
    }

    public class_5321<class_1937> method_27983() { return key; }

    public MinecraftServer method_8503() { return server; }

    /** The entities of the filter's type that pass the predicate, in the order they came. */
    public <T extends class_1297> List<? extends T> method_18198(class_5575<T> filter, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities) {
            T typed = filter.method_31796(entity);
            if (typed != null && predicate.test(typed)) found.add(typed);
        }
        return found;
    }

    /** The players in this world. */
    public List<? extends class_1657> method_18456() {
        return method_18198(class_5575.method_31795(class_1657.class), p -> true);
    }

    public void addEntity(class_1297 entity) { entities.add(entity); }

    void removeEntity(class_1297 entity) { entities.remove(entity); }
}
