package com.raldenia.wardrobe.client.skins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldenia.wardrobe.GameTest;
import com.raldenia.wardrobe.data.WardrobeData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Helpers for tests driving the client's wardrobe screens, whose file work runs on threads of its own. */
abstract class ClientScreenTest extends GameTest {
    UUID steve() {
        return game.player("Steve").getUUID();
    }

    WardrobeData data() {
        return WardrobeData.get(game.server());
    }

    void openWardrobe() {
        game.type("Steve", "/wardrobe");
        game.tick(2);
    }

    /** The texts of the chat messages the client showed Steve. */
    static List<String> chat() {
        return Minecraft.getInstance().player.messages.stream().map(Component::getString).toList();
    }

    /** Runs ticks until the condition holds (a dialog thread's work is posted back to the client thread). */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            game.tick(1);
        }
        assertTrue(condition.getAsBoolean(), () -> "timed out; chat: " + chat());
    }

    void waitForChat(String text, long count) throws InterruptedException {
        waitFor(() -> chat().stream().filter(text::equals).count() == count);
    }

    static Path parts(String folder) {
        return FabricLoader.getInstance().getConfigDir().resolve("raldenia-wardrobe-parts").resolve(folder);
    }

    static Path writePart(String folder, String name, byte[] png) throws IOException {
        Files.createDirectories(parts(folder));
        return Files.write(parts(folder).resolve(name), png);
    }

    /** A 64x64 PNG whose upper half has one ARGB colour and lower half another. */
    static byte[] halves(int top, int bottom) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, y < 32 ? top : bottom);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static int pixel(byte[] png, int x, int y) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(png)).getRGB(x, y);
    }
}
