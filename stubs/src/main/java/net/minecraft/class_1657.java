package net.minecraft;

/** Stand-in for Minecraft's PlayerEntity (intermediary name kept). */
public abstract class class_1657 extends class_1297 {
    protected class_1657(class_1937 world, double x, double y, double z) {
        super(world, x, y, z);
    }
}
