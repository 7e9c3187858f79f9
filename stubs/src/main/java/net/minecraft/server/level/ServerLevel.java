/* Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (the game can't be fetched here): the overworld's saved data and
 * clock. */
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private long clockTime;

    public ServerLevel(MinecraftServer server, Path dataFolder) {
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public long getOverworldClockTime() {
        return clockTime;
    }

    /** Host: sets the clock, as /time set does. */
    public void setClockTime(long time) {
        clockTime = time;
    }
}
