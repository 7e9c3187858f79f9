/* Stand-in for the game's launch (the host; Minecraft and Fabric Loader can't be fetched here): one integrated server and one
 * client in this JVM. It reads fabric.mod.json and calls the mod's "main" then "client" entry points, fires command registration,
 * joins players (the first is the local client's player), runs ticks, types chat lines and commands as a player, sets time and
 * health, saves and restarts the world, and lets players leave. The example (standin.Example) and the tests drive it. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class LocalGame {
    private final Path gameDir;
    private MinecraftServer server;
    private CommandDispatcher<CommandSourceStack> dispatcher;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();

    /** Starts the game in the folder: the mod's entry points, then an integrated server on gameDir/saves/world. */
    public LocalGame(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.gameDir); // the launcher always makes the game folder
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        FabricLoader.getInstance().setGameDir(this.gameDir);
        Minecraft.getInstance().gameDirectory = this.gameDir.toFile();
        runEntryPoints();
        startServer();
    }

    private static void runEntryPoints() {
        JsonObject mod;
        try (Reader reader = new InputStreamReader(LocalGame.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | NullPointerException exception) {
            throw new IllegalStateException("No readable fabric.mod.json on the classpath", exception);
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (String name : entrypoints(entrypoints, "main")) ((ModInitializer) instantiate(name)).onInitialize();
        for (String name : entrypoints(entrypoints, "client")) ((ClientModInitializer) instantiate(name)).onInitializeClient();
    }

    private static List<String> entrypoints(JsonObject entrypoints, String kind) {
        List<String> names = new ArrayList<>();
        JsonArray array = entrypoints.getAsJsonArray(kind);
        if (array != null) array.forEach(element -> names.add(element.getAsString()));
        return names;
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create entry point " + className, exception);
        }
    }

    private void startServer() {
        server = new MinecraftServer(gameDir.resolve("saves").resolve("world"));
        LocalConnection.server = server;
        dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.INTEGRATED);
    }

    public MinecraftServer server() {
        return server;
    }

    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    public Minecraft client() {
        return Minecraft.getInstance();
    }

    /** The online player of that name; throws if there is none. */
    public ServerPlayer player(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " is online");
        return player;
    }

    public List<ServerPlayer> players() {
        return List.copyOf(players.values());
    }

    /** Joins a player with an offline-mode profile. The first player while no client is connected is the local client's. */
    public ServerPlayer join(String name) {
        if (players.containsKey(name)) throw new IllegalArgumentException(name + " is already online");
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, profile);
        players.put(name, player);
        server.getPlayerList().getPlayers().add(player);
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            client.joinWorld(profile, server.registryAccess());
            // The client's player list holds everyone already online, as the game's does.
            for (ServerPlayer other : players.values()) if (other != player) client.getConnection().addPlayer(other.getGameProfile());
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.getConnection(), null, client);
        } else {
            client.getConnection().addPlayer(profile);
        }
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), null, server);
        return player;
    }

    /** The player leaves; for the local client's player the client leaves the world. */
    public void leave(String name) {
        ServerPlayer player = player(name);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(player), server);
        server.getPlayerList().getPlayers().remove(player);
        players.remove(name);
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.player.getUUID().equals(player.getUUID())) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
            client.leaveWorld();
        } else if (client.getConnection() != null) {
            client.getConnection().removePlayer(player.getUUID());
        }
    }

    /**
     * Runs game ticks: server tasks, player ticks, clock, server tick events; then client tasks, client tick events, screen tick, and
     * one frame of the open screen drawn at the last mouse position.
     */
    public void tick(int count) {
        Minecraft client = Minecraft.getInstance();
        for (int i = 0; i < count; i++) {
            server.runTasks();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) player.tickCount++;
            server.overworld().setClockTime(server.overworld().getOverworldClockTime() + 1);
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            client.runTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            if (client.gui.screen() != null) client.gui.screen().tick();
            if (client.gui.screen() != null) {
                InventoryScreen.lastDrawn = null;
                client.gui.screen().extractRenderState(new GuiGraphicsExtractor(new GuiRenderState()), (int) mouseX, (int) mouseY, 0);
            }
        }
    }

    /** A line typed by the player: "/..." runs as a command, anything else is chat, shown to everyone if the mod allows it. */
    public void type(String name, String line) {
        ServerPlayer player = player(name);
        if (line.startsWith("/")) {
            try {
                dispatcher.execute(line.substring(1), new CommandSourceStack(player, server));
            } catch (CommandSyntaxException exception) {
                player.sendSystemMessage(Component.literal(exception.getMessage()).withStyle(ChatFormatting.RED));
            }
            return;
        }
        if (!ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new PlayerChatMessage(line), player, new ChatType.Bound(Component.literal(name)))) return;
        for (ServerPlayer receiver : server.getPlayerList().getPlayers()) receiver.sendSystemMessage(Component.literal("<" + name + "> " + line));
    }

    /** The suggestions for the last word of a typed command line (without the leading '/'). */
    public List<String> suggest(String name, String line) throws CommandSyntaxException {
        return dispatcher.suggest(line, new CommandSourceStack(player(name), server));
    }

    /** Sets the overworld clock, as /time set does. */
    public void setTime(long time) {
        server.overworld().setClockTime(time);
    }

    public void setHealth(String name, float health) {
        player(name).setHealth(health);
    }

    /** Saves the world's data to its folder. */
    public void save() {
        server.saveAll();
    }

    /** Saves, disconnects everyone and starts a new server from the saved folder; players join again with join. */
    public void restart() {
        save();
        stop();
        startServer();
    }

    /** Every player leaves; the client leaves the world. */
    public void stop() {
        for (String name : List.copyOf(players.keySet())) leave(name);
    }

    /** The open screen, or null. */
    public Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    /** The open screen's first visible widget whose label starts with the text; throws if none. */
    public AbstractWidget widget(String label) {
        Screen screen = screen();
        if (screen == null) throw new IllegalStateException("No screen is open");
        for (AbstractWidget widget : screen.children()) {
            if (widget.visible && widget.getMessage().getString().startsWith(label)) return widget;
        }
        throw new IllegalArgumentException("No widget labelled " + label + " on " + screen.getTitle().getString());
    }

    /** Presses the left button at the centre of the widget with that label, through the screen's own mouseClicked. */
    public void click(String label) {
        AbstractWidget widget = widget(label);
        int x = widget.getX() + widget.getWidth() / 2, y = widget.getY() + widget.getHeight() / 2;
        mouse(x, y, 0);
        release(x, y);
    }

    /** Types the text, key by key, into the edit box with that label. */
    public void typeInto(String label, String text) {
        AbstractWidget widget = widget(label);
        if (!(widget instanceof EditBox)) throw new IllegalArgumentException(label + " is no edit box");
        screen().setFocused(widget);
        text.codePoints().forEach(codepoint -> screen().charTyped(new CharacterEvent(codepoint)));
    }

    /** Where the mouse was last pressed or dragged to. Raw input with no screen open goes to the world, which the stand-in has not: skipped. */
    private double mouseX, mouseY;
    /** The button last pressed: drags and the release carry it, as the game's do. */
    private int mouseButton;

    public void mouse(double x, double y, int button) {
        if (screen() == null) return;
        mouseX = x;
        mouseY = y;
        mouseButton = button;
        screen().mouseClicked(new MouseButtonEvent(x, y, button), false);
    }

    public void drag(double x, double y) {
        if (screen() == null) return;
        screen().mouseDragged(new MouseButtonEvent(x, y, mouseButton), x - mouseX, y - mouseY);
        mouseX = x;
        mouseY = y;
    }

    public void release(double x, double y) {
        if (screen() == null) return;
        screen().mouseReleased(new MouseButtonEvent(x, y, mouseButton));
    }

    public void scroll(double x, double y, double amount) {
        if (screen() == null) return;
        screen().mouseScrolled(x, y, 0, amount);
    }

    /** Presses a GLFW key with the GLFW modifier bits held (1 shift, 2 control, 4 alt). */
    public void key(int key, int modifiers) {
        if (screen() == null) return;
        Minecraft client = Minecraft.getInstance();
        client.shiftDown = (modifiers & 1) != 0;
        client.controlDown = (modifiers & 2) != 0;
        client.altDown = (modifiers & 4) != 0;
        try {
            screen().keyPressed(new KeyEvent(key));
        } finally {
            client.shiftDown = client.controlDown = client.altDown = false;
        }
    }

    /** Answers the next file dialog with the path (null cancels it), through the stand-in zenity. */
    public static void answerNextDialog(Path path) {
        String file = System.getenv("WARDROBE_DIALOG_ANSWER");
        if (file == null) throw new IllegalStateException("WARDROBE_DIALOG_ANSWER is not set; run through Maven");
        try {
            Files.writeString(Path.of(file), path == null ? "" : path.toAbsolutePath().toString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
