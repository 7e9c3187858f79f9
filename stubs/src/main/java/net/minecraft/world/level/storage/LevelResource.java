/* Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource (the game can't be fetched here): only ROOT (the
   world folder itself) and id(), the path under the world folder that MinecraftServer.getWorldPath resolves. */
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
