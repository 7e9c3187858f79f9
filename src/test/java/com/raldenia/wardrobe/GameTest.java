package com.raldenia.wardrobe;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.LocalGame;

/** Starts the stand-in game in a fresh folder for each test: Steve (the local client's player) joins and his session starts. */
public abstract class GameTest {
    @TempDir protected Path dir;
    protected LocalGame game;

    @BeforeEach
    void startGame() {
        game = new LocalGame(dir.resolve("game"));
        game.join("Steve");
        game.tick(22);
    }

    @AfterEach
    void stopGame() {
        game.stop();
        LocalGame.answerNextDialog(null);
    }

    /** A skin PNG of that size filled with one ARGB colour. */
    public static byte[] png(int width, int height, int argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return out.toByteArray();
    }

    /** The texts of the system messages the player received. */
    public static List<String> messages(ServerPlayer player) {
        return player.receivedMessages().stream().map(Component::getString).toList();
    }
}
