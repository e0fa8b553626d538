package net.minecraft.server;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5575;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * The stand-in server's console, the host's part: starts a MinecraftServer in the working directory and runs
 * console lines from standard input until "stop" or the end of input (the README lists them).
 */
public final class Main {
    private static final PacketSender NO_PACKETS = new PacketSender() {};

    private Main() {}

    public static void main(String[] args) throws Exception {
        // Minecraft's Main parses option flags such as --nogui and starts a dedicated server; this
        // stub ignores args and drives a server from console lines on standard input, stopping at
        // "stop" or at the end of input.
        MinecraftServer server = MinecraftServer.start(Path.of(""), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) runLine(server, line);
        server.print("", "Stopping server");
    }

    /** Runs one console line; a malformed one is printed as an error. */
    public static void runLine(MinecraftServer server, String line) {
        String[] words = line.strip().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(server, words);
                case "as" -> {
                    class_3222 player = player(server, words[1]);
                    // Splitting into at most three parts keeps the command's own spaces, so "as p
                    // /say hi there" runs "say hi there" with player p's name and op level.
                    String command = line.strip().split("\\s+", 3)[2];
                    server.runCommand(new class_2168(server, player.name, player.opLevel), command.substring(command.startsWith("/") ? 1 : 0));
                }
                case "spawn" -> spawn(server, words);
                case "tick" -> {
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) server.tick();
                }
                case "mspt" -> server.setMsPerTick(Double.parseDouble(words[1]));
                case "items" -> items(server, world(server, words[1]));
                case "bar" -> bar(server);
                case "suggest" -> suggest(server, line.substring(line.indexOf("suggest") + "suggest".length()).stripLeading());
                case "" -> { }
                default -> {
                    if (!words[0].startsWith("/")) throw new IllegalArgumentException("unknown console line");
                    server.runCommand(console(server), line.strip().substring(1));
                }
            }
        } catch (RuntimeException e) {
            server.print("[error] ", "Bad console line '" + line.strip() + "': " + e.getMessage());
        }
    }

    private static class_2168 console(MinecraftServer server) { return new class_2168(server, "Server", 4); }

    private static class_3218 world(MinecraftServer server, String id) {
        class_2960 worldId = class_2960.method_12829(id);
        class_3218 world = worldId == null ? null : server.getWorld(worldId);
        if (world == null) throw new IllegalArgumentException("no world " + id);
        return world;
    }

    private static class_3222 player(MinecraftServer server, String name) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.name.equals(name)) return player;
        }
        throw new IllegalArgumentException("no player " + name);
    }

    /** join name dimension x y z [opLevel] */
    private static void join(MinecraftServer server, String[] words) {
        class_3218 world = world(server, words[2]);
        int opLevel = words.length > 6 ? Integer.parseInt(words[6]) : 0;
        class_3222 player = new class_3222(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]),
            Double.parseDouble(words[5]), words[1], opLevel);
        world.addEntity(player);
        server.method_3760().method_14571().add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), NO_PACKETS, server);
        server.print("", player.name + " joined " + world.method_27983() + " (op level " + opLevel + ")");
    }

    /** spawn dimension itemId count x y z [rarity=COMMON|UNCOMMON|RARE|EPIC] [name=text] [enchanted] */
    private static void spawn(MinecraftServer server, String[] words) {
        class_3218 world = world(server, words[1]);
        class_2960 itemId = class_2960.method_12829(words[2]);
        if (itemId == null) throw new IllegalArgumentException("invalid item id " + words[2]);
        int count = Integer.parseInt(words[3]);
        double x = Double.parseDouble(words[4]), y = Double.parseDouble(words[5]), z = Double.parseDouble(words[6]);
        class_1814 rarity = class_1814.field_8906;
        String name = null;
        boolean enchanted = false;
        // Options follow the seven fixed words in any order, each as one word without spaces, so a
        // name= value cannot hold a space, and a repeated option keeps its last value.
        for (int i = 7; i < words.length; i++) {
            if (words[i].startsWith("rarity=")) rarity = rarity(words[i].substring("rarity=".length()));
            else if (words[i].startsWith("name=")) name = words[i].substring("name=".length());
            else if (words[i].equals("enchanted")) enchanted = true;
            else throw new IllegalArgumentException("unknown option " + words[i]);
        }
        for (int i = 0; i < count; i++) {
            // A count of 3 makes three entities of one item each, all at the same spot, rather
            // than one stack of three.
            class_1799 stack = new class_1799(class_7923.field_41178.getOrCreate(itemId), 1);
            stack.set(class_9334.field_50073, rarity);
            if (name != null) stack.set(class_9334.field_49631, class_2561.method_43470(name));
            stack.setEnchanted(enchanted);
            world.addEntity(new class_1542(world, x, y, z, stack));
        }
        server.print("", "Spawned " + count + " " + itemId + " in " + world.method_27983());
    }

    private static class_1814 rarity(String label) {
        for (class_1814 rarity : class_1814.values()) {
            if (rarity.label.equals(label)) return rarity;
        }
        throw new IllegalArgumentException("unknown rarity " + label);
    }

    private static void items(MinecraftServer server, class_3218 world) {
        List<? extends class_1542> items = world.method_18198(class_5575.method_31795(class_1542.class), e -> true);
        server.print("", items.size() + " item entities in " + world.method_27983());
        for (class_1542 item : items) {
            server.print("  ", class_7923.field_41178.method_10221(item.method_6983().method_7909()) + " at " + item.x + " " + item.y + " " + item.z);
        }
    }

    private static void bar(MinecraftServer server) {
        Set<class_3213> shown = new LinkedHashSet<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            for (class_3213 bar : player.getBossBars()) {
                if (bar.isVisible()) shown.add(bar);
            }
        }
        if (shown.isEmpty()) server.print("", "No boss bar shown");
        for (class_3213 bar : shown) {
            List<String> names = new ArrayList<>();
            for (class_3222 player : bar.getPlayers()) names.add(player.name);
            server.print("Boss bar: ", bar + " | players: " + String.join(", ", names));
        }
    }

    private static void suggest(MinecraftServer server, String partial) {
        try {
            List<String> list = server.getCommandDispatcher()
                .getCompletionSuggestions(partial.substring(partial.startsWith("/") ? 1 : 0), console(server)).list();
            server.print("Suggestions: ", String.join(", ", list));
        } catch (CommandSyntaxException e) {
            server.print("[error] ", e.getMessage());
        }
    }
}
