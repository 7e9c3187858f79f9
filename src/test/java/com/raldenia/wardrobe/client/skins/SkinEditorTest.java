package com.raldenia.wardrobe.client.skins;

import static org.junit.jupiter.api.Assertions.*;

import com.raldenia.wardrobe.data.WardrobeData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SkinEditorTest extends EditorTestBase {
    /** Job 23: "Skin Creator" uploads the drawn skin as a new outfit; "Edit Skin" on it saves it back as an update. */
    @Test
    void creatorUploadsAndEditSkinUpdatesTheDrawing() {
        openCreator();
        colour("FF0000");
        paint(10, 10);
        press("Save to Wardrobe");
        game.tick(2);
        WardrobeData.SkinRecord created = newest();
        assertEquals("New Skin", created.name());
        assertEquals(RED, pixel(created, 10, 10));
        assertEquals(GREY, pixel(created, 11, 10));

        game.click("● New Skin");
        game.click("Edit Skin");
        paint(11, 10);
        press("Save");
        game.tick(2);
        assertEquals(1, outfits().size());
        WardrobeData.SkinRecord updated = newest();
        assertEquals(created.id(), updated.id());
        assertEquals(RED, pixel(updated, 10, 10));
        assertEquals(0xFFFFFFFF, pixel(updated, 11, 10));
    }

    /** Job 25: a 64x32 outfit opens with its left arm and leg made from the right ones, mirrored. */
    @Test
    void legacySkinGetsLeftLimbsFromTheRightOnes() throws Exception {
        BufferedImage legacy = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) legacy.setRGB(x, y, GREY);
        legacy.setRGB(44, 20, RED); // right arm, front face, its left column
        legacy.setRGB(0, 20, BLUE); // right leg, outer side face
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(legacy, "png", png);
        WardrobeData.get(game.server()).putSkin(game.player("Steve").getUUID(), "old", "Old", false, png.toByteArray());

        game.type("Steve", "/wardrobe");
        game.tick(2);
        game.click("Old");
        game.click("Edit Skin");
        press("Save");
        game.tick(2);
        WardrobeData.SkinRecord saved = newest();
        assertEquals(64, image(saved.pngBytes()).getHeight());
        assertEquals(RED, pixel(saved, 39, 52)); // left arm front, right column
        assertEquals(GREY, pixel(saved, 36, 52));
        assertEquals(BLUE, pixel(saved, 27, 52)); // left leg's outer side face (flipped)
        assertEquals(RED, pixel(saved, 44, 20));
    }

    /** Undo steps back one stroke at a time, redo re-applies the last undone one, and a new stroke drops the redo steps. */
    @Test
    void undoAndRedoFollowTheStrokeOrder() {
        openCreator();
        colour("FF0000");
        paint(10, 10);
        colour("00FF00");
        paint(11, 10);
        ctrl(GLFW.GLFW_KEY_Z);
        ctrl(GLFW.GLFW_KEY_Z);
        ctrl(GLFW.GLFW_KEY_Y);
        paint(12, 10);
        press("Redo");
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        WardrobeData.SkinRecord saved = newest();
        assertEquals(RED, pixel(saved, 10, 10));
        assertEquals(GREY, pixel(saved, 11, 10));
        assertEquals(GREEN, pixel(saved, 12, 10));
    }

    /** Fill covers the touched colour area of the edited layer only; the eyedropper (I, or Alt+click) picks a colour. */
    @Test
    void fillStaysInItsAreaAndEyedropperPicks() {
        openCreator();
        colour("00FF00");
        paint(3, 3);
        colour("FF0000");
        key(GLFW.GLFW_KEY_F);
        paint(10, 10);
        key(GLFW.GLFW_KEY_I);
        paint(3, 3);
        key(GLFW.GLFW_KEY_P);
        paint(12, 12);
        game.client().altDown = true;
        paint(10, 10);
        game.client().altDown = false;
        paint(13, 12);
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        WardrobeData.SkinRecord saved = newest();
        assertEquals(RED, pixel(saved, 20, 20)); // body, joined to the head's grey
        assertEquals(GREEN, pixel(saved, 3, 3)); // another colour stops the fill
        assertEquals(0, pixel(saved, 40, 10)); // outer layer: not the edited one
        assertEquals(GREY, pixel(saved, 60, 20)); // unused area
        assertEquals(GREY, pixel(saved, 20, 52)); // not joined
        assertEquals(GREEN, pixel(saved, 12, 12));
        assertEquals(RED, pixel(saved, 13, 12));
    }

    /** A rectangle selection copied and pasted can be moved at once; the place it left becomes transparent. */
    @Test
    void copyPasteAndMoveASelection() {
        openCreator();
        colour("FF0000");
        paint(10, 10);
        key(GLFW.GLFW_KEY_R);
        drag(10, 10, 11, 10);
        ctrl(GLFW.GLFW_KEY_C);
        ctrl(GLFW.GLFW_KEY_V);
        drag(10, 10, 10, 13);
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        WardrobeData.SkinRecord saved = newest();
        assertEquals(RED, pixel(saved, 10, 13));
        assertEquals(GREY, pixel(saved, 11, 13));
        assertEquals(0, pixel(saved, 10, 10));
        assertEquals(0, pixel(saved, 11, 10));
        assertEquals(GREY, pixel(saved, 10, 11));
    }

    /** The gradient runs from the current colour at the press to colour B at the release, within their rectangle. */
    @Test
    void gradientRunsFromColourAToB() {
        openCreator();
        colour("FF0000");
        key(GLFW.GLFW_KEY_G);
        press("Set Gradient B");
        colour("0000FF");
        drag(8, 8, 15, 8);
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        WardrobeData.SkinRecord saved = newest();
        assertEquals(BLUE, pixel(saved, 8, 8));
        assertEquals(RED, pixel(saved, 15, 8));
        assertEquals(GREY, pixel(saved, 8, 9));
    }

    /** Dither checkers colour A and B over the edited layer; an applied HSV change is one undo step of its own. */
    @Test
    void effectsAreOneUndoStepEach() {
        openCreator();
        colour("FF0000");
        press("Effects");
        press("Dither");
        game.mouse(66, 501, 0); // the "Value" slider's left end: value -100%
        press("Apply HSV");
        ctrl(GLFW.GLFW_KEY_Z);
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        WardrobeData.SkinRecord saved = newest();
        assertEquals(RED, pixel(saved, 10, 10));
        assertEquals(BLACK, pixel(saved, 11, 10));
        assertEquals(0, pixel(saved, 40, 10));
    }

    /** Over a selection (Ctrl+A), an effect still leaves what can't be painted: the unused area beside the arms. */
    @Test
    void effectsOverASelectionSkipUnpaintablePixels() {
        openCreator();
        colour("FF0000");
        ctrl(GLFW.GLFW_KEY_A);
        press("Effects");
        press("Dither");
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        assertEquals(RED, pixel(newest(), 10, 10));
        assertEquals(GREY, pixel(newest(), 60, 20));
    }

    /** A slow middle-button drag pans the 2D canvas a texel per 6 px; the pan stops where the skin's last texel is in view. */
    @Test
    void middleDragPansTheCanvas() {
        openCreator();
        colour("FF0000");
        game.mouse(200, 100, 2);
        for (int x = 199; x >= 188; x--) game.drag(x, 100);
        game.release(188, 100);
        paint(0, 10);
        game.mouse(300, 100, 2);
        game.drag(-700, 100);
        game.release(-700, 100);
        paint(0, 11); // 206 px of canvas show 34 texels: the pan stops at 30
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        assertEquals(RED, pixel(newest(), 2, 10));
        assertEquals(GREY, pixel(newest(), 0, 10));
        assertEquals(RED, pixel(newest(), 30, 11));
    }

    /** Tilted to look down on the head in 3D, a click near the top face's front edge paints that face's last row. */
    @Test
    void threeDTopFaceRunsBackToFront() {
        openCreator();
        colour("FF0000");
        key(GLFW.GLFW_KEY_T);
        game.mouse(150, 100, 0); // empty space: the drag tilts the model 45 degrees
        game.drag(150, 40);
        game.release(150, 40);
        // local x -1.5, height 32, depth 3.5: 16 cos 45 - 3.5 sin 45 above the centre (239, 371), 5.75 px per texel
        game.mouse(239 - 1.5 * 5.75, 371 - 12.5 * Math.sqrt(0.5) * 5.75, 0);
        game.release(0, 0);
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        assertEquals(RED, pixel(newest(), 10, 7));
        assertEquals(GREY, pixel(newest(), 10, 0));
    }

    /** With the mirror on (X), a stroke also lands on the matching pixel of the other side's face. */
    @Test
    void mirrorPaintsTheOtherSide() {
        openCreator();
        colour("FF0000");
        key(GLFW.GLFW_KEY_X);
        paint(1, 9); // head, right side face
        paint(5, 25); // right leg front
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        WardrobeData.SkinRecord saved = newest();
        assertEquals(RED, pixel(saved, 22, 9));
        assertEquals(RED, pixel(saved, 22, 57));
        assertEquals(GREY, pixel(saved, 17, 9));
    }

    /**
     * In 3D (T) a click paints the model's texel under the cursor; the wheel scrolls the layer list; a right click on a row
     * locks it and makes it active, keeping the stroke on the layer left and nothing to undo; F1's shortcuts screen returns
     * to the same edit.
     */
    @Test
    void threeDPaintingLayersAndShortcutsScreen() {
        openCreator();
        colour("FF0000");
        key(GLFW.GLFW_KEY_T);
        for (int i = 0; i < 5; i++) game.mouse(360, 506, 0); // "+ Layer": six rows of 40 px in the list's 200 (y 292-492)
        // The model is drawn 5.75 px per texel around (239, 371); the head's front spans x -4..4, height 24..32.
        game.mouse(239 + (-4 + 2.5) * 5.75, 371 - (15.5 - 2) * 5.75, 0);
        game.release(0, 0);
        game.scroll(400, 400, -1); // the list moves up one row: the top layer is out of view, the base layer in
        game.mouse(455, 300, 0); // the top row's visibility box: now the fifth layer's, which is empty
        game.mouse(400, 480, 1); // the bottom row: the base layer
        ctrl(GLFW.GLFW_KEY_Z); // nothing to undo on the layer just made active
        key(GLFW.GLFW_KEY_F1);
        assertEquals("Skin Creator Shortcuts", game.screen().getTitle().getString());
        press("Back");
        game.tick(2);
        assertEquals("Skin Editor", game.screen().getTitle().getString());
        ctrl(GLFW.GLFW_KEY_S);
        game.tick(2);
        assertEquals(RED, pixel(newest(), 10, 10));
        assertEquals(GREY, pixel(newest(), 11, 10));
    }

    /** The Layer Mixer's "Edit Skin" opens the composed layers; saving uploads them as a new outfit. */
    @Test
    void mixerEditSkinOpensTheComposedSkin() throws Exception {
        Path folder = Files.createDirectories(game.client().gameDirectory.toPath().resolve("config/raldenia-wardrobe-parts/skin"));
        Files.write(folder.resolve("base.png"), png(64, 64, BLUE));
        game.type("Steve", "/wardrobe");
        game.tick(2);
        game.click("Layer Mixer");
        game.click("Skin Base: Choose");
        game.click("base");
        game.click("Done");
        game.click("Edit Skin");
        paint(10, 10);
        press("Save to Wardrobe");
        game.tick(2);
        assertEquals("New Outfit", newest().name());
        assertEquals(0xFFFFFFFF, pixel(newest(), 10, 10));
        assertEquals(BLUE, pixel(newest(), 40, 10));
    }
}
