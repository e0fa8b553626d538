package net.minecraft;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Stand-in for Minecraft's ServerPlayerEntity (intermediary name kept): a named player with an op level and the boss bars it is shown. */
public class class_3222 extends class_1657 {
    public final String name;
    public final int opLevel;
    final Set<class_3213> bossBars = new CopyOnWriteArraySet<>();

    public class_3222(class_1937 world, double x, double y, double z, String name, int opLevel) {
        super(world, x, y, z);
        this.name = name;
        this.opLevel = opLevel;
    }

    public Set<class_3213> getBossBars() { return bossBars; }
}
