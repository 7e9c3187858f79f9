package com.raldenia.wardrobe.client.skins;

import static org.junit.jupiter.api.Assertions.fail;

import com.raldenia.wardrobe.GameTest;
import com.raldenia.wardrobe.data.WardrobeData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.BeforeEach;
import org.lwjgl.glfw.GLFW;

/** Drives the skin editor the way a player does, in a 480x720 window where all of its panels fit. */
abstract class EditorTestBase extends GameTest {
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, GREY = 0xFFBEBEBE, BLACK = 0xFF000000;

    @BeforeEach
    void tallWindow() {
        game.client().gui.guiWidth = 480;
        game.client().gui.guiHeight = 720;
    }

    void openCreator() {
        game.type("Steve", "/wardrobe");
        game.tick(2);
        game.click("Skin Creator");
    }

    /** Screen point of a skin pixel on the 2D canvas: it starts at (136, 40), 6 screen px per skin px. */
    static double canvas(int skinCoordinate, int origin) {
        return origin + skinCoordinate * 6 + 3;
    }

    void paint(int x, int y) {
        game.mouse(canvas(x, 136), canvas(y, 40), 0);
        game.release(canvas(x, 136), canvas(y, 40));
    }

    void drag(int x0, int y0, int x1, int y1) {
        game.mouse(canvas(x0, 136), canvas(y0, 40), 0);
        game.drag(canvas(x1, 136), canvas(y1, 40));
        game.release(canvas(x1, 136), canvas(y1, 40));
    }

    /** Presses the widget whose label is exactly this text. */
    void press(String label) {
        for (AbstractWidget widget : game.screen().children()) {
            if (widget.getMessage().getString().equals(label)) {
                game.mouse(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
                game.release(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                return;
            }
        }
        fail("No widget " + label + " on " + game.screen().getTitle().getString());
    }

    /** Clears the edit box and types the text into it. */
    void setText(String label, String text) {
        game.typeInto(label, "");
        for (int i = 0; i < 32; i++) game.key(GLFW.GLFW_KEY_BACKSPACE, 0);
        game.typeInto(label, text);
    }

    void colour(String hex) {
        setText("#RRGGBB", hex);
        press("Set");
    }

    void key(int key) {
        game.key(key, 0);
    }

    void ctrl(int key) {
        game.key(key, 2);
    }

    /** Runs client ticks until the condition holds (file dialogs and their reads run on their own threads). */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out");
            game.tick(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    boolean shows(String label) {
        return game.screen().children().stream().anyMatch(widget -> widget.getMessage().getString().equals(label)
                || widget instanceof EditBox box && box.getValue().equals(label));
    }

    List<WardrobeData.SkinRecord> outfits() {
        return List.copyOf(WardrobeData.get(game.server()).getSkins(game.player("Steve").getUUID()));
    }

    /** The newest outfit in Steve's library on the server. */
    WardrobeData.SkinRecord newest() {
        return outfits().get(0);
    }

    static BufferedImage image(byte[] png) {
        try {
            return ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static int pixel(WardrobeData.SkinRecord outfit, int x, int y) {
        return image(outfit.pngBytes()).getRGB(x, y);
    }
}
