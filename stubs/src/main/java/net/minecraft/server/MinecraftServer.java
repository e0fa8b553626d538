package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5321;

/**
 * Stand-in for Minecraft's dedicated server, the mod's host: the worlds minecraft:overworld, minecraft:the_nether
 * and minecraft:the_end, the online players, the command dispatcher, the average ms per tick it reports, a tick
 * that fires Fabric's tick events, and the console it prints to. It decides nothing that the mod decides.
 */
public class MinecraftServer {
    private final Map<class_2960, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324(this);
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final PrintStream console;
    private volatile double msPerTick = 50.0;

    private MinecraftServer(PrintStream console) {
        this.console = console;
        for (String id : List.of("overworld", "the_nether", "the_end")) {
            class_2960 worldId = class_2960.method_12829(id);
            worlds.put(worldId, new class_3218(this, new class_5321<>(worldId)));
        }
    }

    /** Starts a server in gameDir: the mods' entrypoints run as Fabric Loader runs them, then commands are registered once. */
    public static MinecraftServer start(Path gameDir, PrintStream console) throws Exception {
        Event.clearAll();
        FabricLoader.getInstance().setGameDir(gameDir);
        FabricLoader.getInstance().invokeMainEntrypoints();
        MinecraftServer server = new MinecraftServer(console);
        CommandRegistrationCallback.EVENT.invoker().register(server.dispatcher, null, null);
        return server;
    }

    /** The worlds. */
    public Iterable<class_3218> method_3738() { return worlds.values(); }

    /** The player manager. */
    public class_3324 method_3760() { return playerManager; }

    /** The average milliseconds per tick. */
    public double method_54832() { return msPerTick; }

    public void setMsPerTick(double msPerTick) { this.msPerTick = msPerTick; }

    public class_3218 getWorld(class_2960 id) { return worlds.get(id); }

    public CommandDispatcher<class_2168> getCommandDispatcher() { return dispatcher; }

    /** One tick: END_WORLD_TICK for each world, then END_SERVER_TICK. */
    public void tick() {
        for (class_3218 world : worlds.values()) ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(world);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Runs a command line (without its slash) as the source; a line the dispatcher refuses goes back as an error. */
    public void runCommand(class_2168 source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }

    public synchronized void print(String prefix, Object message) { console.println(prefix + message); }
}
