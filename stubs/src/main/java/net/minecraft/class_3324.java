package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's PlayerManager (intermediary name kept): the online players and broadcasts to them. */
public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public class_3324(MinecraftServer server) { this.server = server; }

    public List<class_3222> method_14571() { return players; }

    /** Broadcasts to chat, or to the action bar when overlay is true; the stand-in prints it. */
    public void method_43514(class_2561 message, boolean overlay) {
        server.print(overlay ? "[actionbar] " : "[chat] ", message);
    }
}
