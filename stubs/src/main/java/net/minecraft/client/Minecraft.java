/* Stand-in for Minecraft's net.minecraft.client.Minecraft (the game can't be fetched here): only the members this mod calls,
   plus what the stand-in game launcher (standin.LocalGame) needs to drive the client. */
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.RegistryAccess;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    /** Host-settable: the folder the game runs in. */
    public File gameDirectory = new File(System.getProperty("user.dir"));
    /** Host-settable: the modifier keys held down. */
    public boolean shiftDown;
    public boolean controlDown;
    public boolean altDown;

    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final TextureManager textureManager = new TextureManager();
    private ClientPacketListener connection;

    private Minecraft() {
    }

    /** The one client; made on first use, on the thread that becomes the client thread. */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host: runs the queued client tasks, including ones queued while running. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }

    public boolean hasControlDown() {
        return controlDown;
    }

    public boolean hasAltDown() {
        return altDown;
    }

    /** Host: joins a world as the given profile: a level, the local player and a connection listing the local player. */
    public void joinWorld(GameProfile local, RegistryAccess access) {
        level = new ClientLevel(access);
        player = new LocalPlayer(level, local);
        connection = new ClientPacketListener();
        connection.addPlayer(local);
    }

    /** Host: leaves the world; the open screen is closed. */
    public void leaveWorld() {
        gui.setScreen(null);
        connection = null;
        player = null;
        level = null;
    }
}
