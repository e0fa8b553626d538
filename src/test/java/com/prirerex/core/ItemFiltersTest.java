/*
 * Tests ItemFilters.shouldProtect rule by rule. Each drop is a single-item stack given a rarity
 * and placed in one overworld. Players put into that world, or into a second one, test the
 * proximity rule. Each check merges its ArbiterConfig with no override, so a change to raw takes
 * effect at the next call.
 */
package com.prirerex.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirerex.config.ArbiterConfig;
import com.prirerex.config.ResolvedConfig;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

/** ItemFilters.shouldProtect: each rule in its order of precedence. */
class ItemFiltersTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with its own world
     * and its own entities.
     */
    private final class_3218 world = new class_3218(null, new class_5321<>(class_2960.method_12829("overworld")));

    /**
     * One item of the given id and rarity at x, 64, 0, added to the shared world before it is
     * returned.
     */
    private class_1542 drop(String id, class_1814 rarity, double x) {
        class_1799 stack = new class_1799(class_7923.field_41178.getOrCreate(class_2960.method_12829(id)), 1);
        stack.set(class_9334.field_50073, rarity);
        class_1542 item = new class_1542(world, x, 64, 0, stack);
        world.addEntity(item);
        return item;
    }

    /**
     * x = 100 keeps the drop far from the players these tests place at x = 0.
     */
    private class_1542 drop(String id) { return drop(id, class_1814.field_8906, 100); }

    private static ResolvedConfig config(ArbiterConfig raw) { return ResolvedConfig.merge(raw, null); }

    @Test
    void blacklistOverrideBeatsEveryProtectionAndProtectOverrideSparesAPlainItem() {
        ArbiterConfig raw = new ArbiterConfig();
        // The dirt drop is listed, rare, enchanted, named and lies at Alice's spot, yet the
        // default dirt blacklist still wins.
        raw.protectedItems = List.of("minecraft:dirt");
        world.addEntity(new class_3222(world, 0, 64, 0, "Alice", 0));
        class_1542 dirt = drop("minecraft:dirt", class_1814.field_8904, 0);
        dirt.method_6983().setEnchanted(true);
        dirt.method_6983().set(class_9334.field_49631, class_2561.method_43470("Named"));

        assertFalse(ItemFilters.shouldProtect(dirt, world, config(raw)));
        // A plain drop that only the default PROTECT override for netherite_ingot keeps.
        assertTrue(ItemFilters.shouldProtect(drop("minecraft:netherite_ingot"), world, config(raw)));
    }

    @Test
    void listsAndNamespaceTierProtectWhileOtherTiersDoNot() {
        ArbiterConfig raw = new ArbiterConfig();
        // PROTECT keeps a namespace's items; LOW does not keep them.
        raw.namespaceTiers = Map.of("create", "PROTECT", "mekanism", "LOW");
        ResolvedConfig config = config(raw);

        // The nether star and the poke ball are kept by the default item and namespace lists.
        assertTrue(ItemFilters.shouldProtect(drop("minecraft:nether_star"), world, config));
        assertTrue(ItemFilters.shouldProtect(drop("cobblemon:poke_ball"), world, config));
        assertTrue(ItemFilters.shouldProtect(drop("create:cogwheel"), world, config));
        assertFalse(ItemFilters.shouldProtect(drop("mekanism:ingot_osmium"), world, config));
    }

    @Test
    void rarityAtOrAboveTheMinimumEnchantedAndNamedAreSparedOnlyWhileTheirRuleIsOn() {
        ArbiterConfig raw = new ArbiterConfig();
        // With the default minimum, the trident's rarity is kept and the saddle's rarity is not.
        assertTrue(ItemFilters.shouldProtect(drop("minecraft:trident", class_1814.field_8903, 100), world, config(raw)));
        assertFalse(ItemFilters.shouldProtect(drop("minecraft:saddle", class_1814.field_8907, 100), world, config(raw)));

        class_1542 sword = drop("minecraft:iron_sword");
        sword.method_6983().setEnchanted(true);
        class_1542 named = drop("minecraft:stick");
        named.method_6983().set(class_9334.field_49631, class_2561.method_43470("Wand"));
        assertTrue(ItemFilters.shouldProtect(sword, world, config(raw)));
        assertTrue(ItemFilters.shouldProtect(named, world, config(raw)));

        // Turning the rules off lets the same stacks be removed; config(raw) is rebuilt for each
        // call, so the change takes effect.
        raw.protectEnchantedItems = false;
        raw.protectNamedItems = false;
        assertFalse(ItemFilters.shouldProtect(sword, world, config(raw)));
        assertFalse(ItemFilters.shouldProtect(named, world, config(raw)));
    }

    @Test
    void proximityCountsThePlayersOwnWorldUpToTheRadiusInclusive() {
        ArbiterConfig raw = new ArbiterConfig();
        world.addEntity(new class_3222(world, 0, 64, 0, "Alice", 0));
        class_3218 nether = new class_3218(null, new class_5321<>(class_2960.method_12829("the_nether")));
        // Bob is in another world at x = 100, so he does not protect the overworld drops at x =
        // 100.
        nether.addEntity(new class_3222(nether, 100, 64, 0, "Bob", 0));

        // A drop 10 blocks from Alice is kept and one at 10.5 is not, so the check includes the
        // radius itself.
        assertTrue(ItemFilters.shouldProtect(drop("minecraft:stone", class_1814.field_8906, 10), world, config(raw)));
        assertFalse(ItemFilters.shouldProtect(drop("minecraft:stone", class_1814.field_8906, 10.5), world, config(raw)));
        assertFalse(ItemFilters.shouldProtect(drop("minecraft:stone"), world, config(raw)));

        raw.playerProximityRadius = 0;
        // At radius 0 a drop 1 block away is not kept.
        assertFalse(ItemFilters.shouldProtect(drop("minecraft:stone", class_1814.field_8906, 1), world, config(raw)));
    }
}
