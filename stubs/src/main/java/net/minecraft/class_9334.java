package net.minecraft;

/** Stand-in for Minecraft's DataComponentTypes (intermediary name kept): rarity and custom name. */
public final class class_9334 {
    public static final class_9331<class_1814> field_50073 = new class_9331<>("rarity");
    public static final class_9331<class_2561> field_49631 = new class_9331<>("custom_name");

    private class_9334() {}
}
