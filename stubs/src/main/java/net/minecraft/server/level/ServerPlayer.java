/* Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (the game can't be fetched here): a player on the server with
 * profile, health, tick count and the system messages it was sent (kept for the host to print). */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ServerPlayer {
    private final MinecraftServer server;
    private final GameProfile profile;
    private final List<Component> messages = new ArrayList<>();
    private float health = 20f;
    public int tickCount;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        this.server = server;
        this.profile = profile;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0f, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return 20f;
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** Host: the system messages this player received, oldest first. */
    public List<Component> receivedMessages() {
        return messages;
    }
}
