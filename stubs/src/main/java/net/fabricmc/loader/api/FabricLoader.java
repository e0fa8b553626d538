package net.fabricmc.loader.api;

import blue.endless.jankson.Jankson;
import blue.endless.jankson.JsonArray;
import blue.endless.jankson.JsonElement;
import blue.endless.jankson.JsonPrimitive;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Enumeration;

import net.fabricmc.api.ModInitializer;

/**
 * Stand-in for Fabric Loader's FabricLoader: the game and config directories, and the start of each mod's
 * "main" entrypoints as its fabric.mod.json on the class path names them.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** The working directory unless the stand-in server or a test sets another. */
    private volatile Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    public void setGameDir(Path gameDir) { this.gameDir = gameDir.toAbsolutePath(); }

    /** Creates the class of every "main" entrypoint in the fabric.mod.json files on the class path and calls onInitialize(). */
    public void invokeMainEntrypoints() throws Exception {
        Enumeration<URL> modFiles = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
        while (modFiles.hasMoreElements()) {
            JsonArray entrypoints;
            try (InputStream in = modFiles.nextElement().openStream()) {
                entrypoints = Jankson.builder().build().load(in).recursiveGet(JsonArray.class, "entrypoints.main");
            }
            if (entrypoints == null) continue;
            for (JsonElement entrypoint : entrypoints) {
                String className = ((JsonPrimitive) entrypoint).asString();
                ((ModInitializer) Class.forName(className).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
    }
}
