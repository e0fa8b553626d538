package net.fabricmc.api;

/** Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint the loader calls once at start. */
public interface ModInitializer {
    void onInitialize();
}
