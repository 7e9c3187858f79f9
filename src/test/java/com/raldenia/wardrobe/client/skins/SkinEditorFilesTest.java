package com.raldenia.wardrobe.client.skins;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.LocalGame;

class SkinEditorFilesTest extends EditorTestBase {
    static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** True once the exported file is whole: a decodable PNG, or a parsable .anikoskin. */
    static boolean written(Path file) {
        try {
            if (file.toString().endsWith(".png")) return image(read(file)) != null;
            JsonParser.parseString(Files.readString(file));
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }

    /** Job 24: "PNG Export" and "Project" write the drawing; "Import" of the project in a new editor brings it back. */
    @Test
    void exportPngAndProjectThenImportTheProject() {
        Path png = dir.resolve("painted.png"), project = dir.resolve("painted.anikoskin");
        openCreator();
        setText("Skin name", "Painted");
        colour("FF0000");
        paint(10, 10);
        LocalGame.answerNextDialog(png);
        press("PNG Export");
        await(() -> written(png));
        assertEquals(RED, image(read(png)).getRGB(10, 10));
        LocalGame.answerNextDialog(project);
        press("Project");
        await(() -> written(project));

        press("Back");
        press("Yes"); // discard the unsaved edit
        game.click("Skin Creator");
        LocalGame.answerNextDialog(project);
        press("Import");
        await(() -> shows("Painted"));
        press("Save to Wardrobe");
        game.tick(2);
        assertEquals("Painted", newest().name());
        assertEquals(RED, pixel(newest(), 10, 10));
    }

    /** An .anikoskin keeps its layers and their visibility: a hidden base layer comes back when shown again. */
    @Test
    void projectKeepsLayers() {
        Path project = dir.resolve("layered.anikoskin");
        openCreator();
        setText("Skin name", "Layered");
        colour("FF0000");
        key(GLFW.GLFW_KEY_T); // layers are managed in 3D
        game.mouse(360, 506, 0); // "+ Layer" under the layer list
        game.mouse(455, 350, 0); // the base layer's (second row's) visibility box
        game.mouse(239 + (-4 + 2.5) * 5.75, 371 - (15.5 - 2) * 5.75, 0); // head front texel (10, 10)
        game.release(0, 0);
        LocalGame.answerNextDialog(project);
        ctrl(GLFW.GLFW_KEY_P);
        await(() -> written(project));

        press("Back");
        press("Yes");
        game.click("Skin Creator");
        LocalGame.answerNextDialog(project);
        ctrl(GLFW.GLFW_KEY_O);
        await(() -> shows("Layered"));
        key(GLFW.GLFW_KEY_T);
        game.mouse(455, 350, 0); // show the base layer again
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        assertEquals(RED, pixel(newest(), 10, 10));
        assertEquals(GREY, pixel(newest(), 20, 20));
    }

    /** A 64x64 PNG import replaces the canvas and names the skin after the file; a 64x32 one is refused. */
    @Test
    void pngImport() throws IOException {
        Path legacy = Files.write(dir.resolve("old.png"), png(64, 32, RED));
        Path blue = Files.write(dir.resolve("Blue.png"), png(64, 64, BLUE));
        openCreator();
        LocalGame.answerNextDialog(legacy);
        press("Import");
        await(() -> game.client().player.messages.stream().map(Component::getString)
                .anyMatch(text -> text.equals("Could not import that file: PNG must be a 64x64 Minecraft skin.")));
        LocalGame.answerNextDialog(blue);
        press("Import");
        await(() -> shows("Blue"));
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        assertEquals(BLUE, pixel(newest(), 10, 10));
        assertEquals(BLUE, pixel(newest(), 40, 10));
    }

    /** Unsaved work is autosaved; the next editor (not this one) offers it back, and "Yes" restores it. */
    @Test
    void autosavedDraftIsOfferedOnTheNextOpen() {
        openCreator();
        colour("FF0000");
        paint(10, 10);
        game.tick(1);
        assertTrue(Files.exists(game.client().gameDirectory.toPath().resolve("raldenia-skin-editor-autosave.anikoskin")));
        key(GLFW.GLFW_KEY_E); // a rebuild of this editor
        game.tick(2);
        assertEquals("Skin Editor", game.screen().getTitle().getString());

        game.leave("Steve"); // the edit is interrupted
        game.join("Steve");
        game.tick(22);
        openCreator();
        game.tick(1);
        assertEquals("Recover skin editor draft?", game.screen().getTitle().getString());
        press("Yes");
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        assertEquals(RED, pixel(newest(), 10, 10));
    }
}
