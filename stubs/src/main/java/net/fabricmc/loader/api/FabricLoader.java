/* Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader (Fabric can't be fetched here): the game and config folders. */
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of(".").toAbsolutePath().normalize();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Host: the folder the game runs in. */
    public void setGameDir(Path folder) {
        gameDir = folder.toAbsolutePath().normalize();
    }
}
