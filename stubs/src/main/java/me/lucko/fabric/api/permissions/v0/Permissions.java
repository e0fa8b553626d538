package me.lucko.fabric.api.permissions.v0;

import java.util.function.Predicate;

import net.minecraft.class_2168;

/**
 * Stand-in for fabric-permissions-api's Permissions. No permissions provider is installed, so a node falls
 * back to the source's op level: allowed when it has at least defaultRequiredLevel.
 */
public final class Permissions {
    private Permissions() {}

    public static Predicate<class_2168> require(String permission, int defaultRequiredLevel) {
        return source -> source.method_9259(defaultRequiredLevel);
    }
}
