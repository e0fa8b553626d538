package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's ServerCommandSource (intermediary name kept): who runs a command, at which op level. */
public class class_2168 {
    private final MinecraftServer server;
    private final String name;
    private final int opLevel;

    public class_2168(MinecraftServer server, String name, int opLevel) {
        this.server = server;
        this.name = name;
        this.opLevel = opLevel;
    }

    public MinecraftServer method_9211() { return server; }

    /** Sends feedback; the stand-in prints it on the server's console. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) { server.print("", feedback.get()); }

    public void method_9213(class_2561 message) { server.print("[error] ", message); }

    public String method_9214() { return name; }

    /** True when the source has at least this op level. */
    public boolean method_9259(int level) { return opLevel >= level; }
}
