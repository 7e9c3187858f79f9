/* Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer (Fabric can't be fetched here): the "main" entry point. */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
