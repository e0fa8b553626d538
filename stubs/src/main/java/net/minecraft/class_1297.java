package net.minecraft;

/** Stand-in for Minecraft's Entity (intermediary name kept): a position in a world. */
public abstract class class_1297 {
    private final class_1937 world;
    public final double x;
    public final double y;
    public final double z;

    protected class_1297(class_1937 world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Squared distance to another entity. */
    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Removes this entity from its world. */
    public void method_31472() { world.removeEntity(this); }
}
