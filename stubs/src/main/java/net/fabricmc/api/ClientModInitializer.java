/* Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer (Fabric can't be fetched here): the "client" entry point. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
