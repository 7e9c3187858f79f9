/*
 * Drives the Layer Mixer through the wardrobe screens the way a player clicks it. Part PNGs are
 * written into per-layer folders under the config directory, picked for each layer and composed
 * into a preview texture that is read back pixel by pixel. The tests cover saving the result to
 * the wardrobe, toggling and reordering layers, and saving and reloading .anikomix projects. They
 * also cover refusing broken project files and uploading through the part browser. File dialogs
 * are answered in advance with LocalGame.answerNextDialog, and work done on dialog threads is
 * awaited by ticking until chat or labels show it.
 */
package com.raldenia.wardrobe.client.skins;

import static org.junit.jupiter.api.Assertions.*;

import com.raldenia.wardrobe.data.WardrobeData.SkinRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.LocalGame;

class SkinComposerScreenTest extends ClientScreenTest {
    /**
     * CLEAR is ARGB 0, fully transparent, so a layer painted with it leaves lower layers visible.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF, CLEAR = 0;

    void openMixer() {
        openWardrobe();
        game.click("Layer Mixer");
    }

    /** Opens the layer's part browser, clicks the part's row and goes back to the mixer. */
    void pick(String layer, String part) {
        game.click(layer);
        // The browser lists each part by its file name without the .png extension, so "base"
        // selects base.png.
        game.click(part);
        game.click("Done");
    }

    /** Presses a button of a layer's row at that x: 178 the visibility toggle, 206 up, 234 down. */
    void rowButton(String layer, int x) {
        AbstractWidget row = game.widget(layer);
        // Clicks ten pixels below the row's top, at the x of the wanted button, because the row's
        // buttons carry no label of their own.
        game.mouse(x, row.getY() + 10, 0);
        game.release(x, row.getY() + 10);
    }

    void setName(String name) {
        EditBox box = (EditBox) game.widget("Mixer project");
        game.typeInto("Mixer project", "");
        while (!box.getValue().isEmpty()) game.key(GLFW.GLFW_KEY_BACKSPACE, 0);
        game.typeInto("Mixer project", name);
    }

    /** A pixel (ARGB) of the composed preview the client shows on Steve, or null with none. */
    static Integer preview(int x, int y) {
        Identifier texture = ClientSkinManager.previewTexture();
        // There is no preview texture when no visible base is set, or once the mixer has been
        // left.
        if (texture == null) return null;
        return ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(texture)).getPixels().getPixel(x, y);
    }

    List<String> labels() {
        return game.screen().children().stream().map(widget -> widget.getMessage().getString()).toList();
    }

    static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Alpha blending rounds, so each of the four bytes may differ by 1. For example, green
            // at alpha 0x80 over red gives red 255 x (1 - 128/255) ≈ 127 = 0x7F and green 255 x
            // 128/255 = 128 = 0x80, hence 0xFF7F8000 give or take one.
            assertEquals(expected >>> shift & 0xFF, actual >>> shift & 0xFF, 1, Integer.toHexString(actual));
        }
    }

    @Test
    void saveToWardrobeUploadsTheComposedSkin() throws Exception {
        writePart("skin", "base.png", png(64, 64, RED));
        writePart("outfit", "shirt.png", halves(0x8000FF00, CLEAR));
        openMixer();
        pick("Skin Base", "base");
        pick("Outfit Base", "shirt");
        // Half-transparent green over red on top, the base alone below.
        assertColour(0xFF7F8000, preview(0, 0));
        assertEquals(RED, preview(0, 63));

        setName("Knight");
        game.click("Save to Wardrobe");
        // Three ticks carry the upload to the server and the reply back.
        game.tick(3);

        // The library was empty before, so the first record is the one just saved.
        SkinRecord saved = data().getSkins(steve()).iterator().next();
        assertEquals("Knight", saved.name());
        assertColour(0xFF7F8000, pixel(saved.pngBytes(), 0, 0));
        assertEquals(RED, pixel(saved.pngBytes(), 0, 63));
        // Saving also selects the new outfit and returns to the wardrobe screen, which drops the
        // preview.
        assertEquals(saved.id(), data().selected(steve()));
        assertInstanceOf(WardrobeScreen.class, game.screen());
        assertNull(ClientSkinManager.previewTexture());
    }

    @Test
    void layersToggleReorderAndCustomLayersComeAndGo() throws Exception {
        writePart("skin", "base.png", png(64, 64, RED));
        writePart("outfit", "blue.png", halves(BLUE, CLEAR));
        writePart("hair", "green.png", halves(GREEN, CLEAR));
        writePart("custom", "white.png", halves(CLEAR, WHITE));
        openMixer();
        pick("Skin Base", "base");
        pick("Outfit Base", "blue");
        pick("Hair Base", "green");
        assertEquals(GREEN, preview(0, 0));
        // Moving Hair Base up lets blue win at (0,0), so rows placed later in the list are painted
        // over earlier ones.
        rowButton("Hair Base", 206);
        assertEquals(BLUE, preview(0, 0));
        // A hidden layer is skipped in the composition, so hiding the outfit uncovers green again.
        rowButton("Outfit Base", 178);
        assertEquals(GREEN, preview(0, 0));

        game.click("+ Custom Layer");
        pick("Custom Layer 1", "white");
        assertEquals(WHITE, preview(0, 63));
        game.click("Remove Layer");
        // Removing the custom layer takes its white lower half out of the preview, leaving the red
        // base below.
        assertEquals(RED, preview(0, 63));

        // Nothing is sent without a visible base or without a name.
        game.scroll(20, 100, 1);
        rowButton("Skin Base", 178);
        // With the base hidden, no preview is composed at all, even though other layers are still
        // visible.
        assertNull(preview(0, 0));
        game.click("Save to Wardrobe");
        rowButton("Skin Base", 178);
        setName("");
        // Each refused save posts its own message and sends nothing; an empty name is refused even
        // with a visible base.
        game.click("Save to Wardrobe");
        game.tick(3);
        // Exactly these two messages, in this order, and an empty library prove that neither save
        // reached the server.
        assertEquals(List.of("A visible Skin Base is required.", "Enter a name for the wardrobe outfit."), chat());
        assertTrue(data().getSkins(steve()).isEmpty());
    }

    @Test
    void projectSavesAndLoadsBack() throws Exception {
        writePart("skin", "base.png", png(64, 64, RED));
        writePart("outfit", "shirt.png", halves(BLUE, CLEAR));
        writePart("custom", "white.png", halves(CLEAR, WHITE));
        openWardrobe();
        game.click("Wide");
        game.click("Layer Mixer");
        pick("Skin Base", "base");
        pick("Outfit Base", "shirt");
        rowButton("Outfit Base", 178);
        game.click("+ Custom Layer");
        pick("Custom Layer 1", "white");
        setName("Knight");
        // The answer has no extension, and the load below opens knight.anikomix, so saving adds
        // the extension itself.
        LocalGame.answerNextDialog(dir.resolve("knight"));
        game.click("Save Project");
        // Saving runs on a dialog thread, so the test ticks until the confirmation shows up in
        // chat.
        waitForChat("Layer Mixer project saved.", 1);

        // A fresh wide mixer, with the parts gone from disk: the project brings its own images.
        game.click("Back");
        game.click("Slim");
        game.click("Layer Mixer");
        // Deleting the base part from disk means the red preview can only come from image bytes
        // stored inside the project.
        Files.delete(parts("skin").resolve("base.png"));
        LocalGame.answerNextDialog(dir.resolve("knight.anikomix"));
        game.click("Load Project");
        waitFor(() -> labels().contains("Skin Base: base"));

        assertEquals("Knight", ((EditBox) game.widget("Mixer project")).getValue());
        assertTrue(ClientSkinManager.previewSlim());
        assertEquals(RED, preview(0, 0));
        assertEquals(WHITE, preview(0, 63));
        game.scroll(20, 100, -1);
        // The outfit row comes back followed by the "×" label of its toggle; it was hidden before
        // saving.
        assertEquals(List.of("Outfit Base: shirt", "×"), labels().subList(1, 3));
        game.scroll(20, 100, -1);
        assertTrue(labels().contains("Custom Layer 1: white"));
    }

    /** An .anikomix file with one layer holding `length` declared and `actual` real image bytes. */
    static byte[] project(int magic, int version, int count, int length, byte[] actual) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(magic);
        out.writeInt(version);
        out.writeUTF("Bad");
        out.writeBoolean(false);
        out.writeInt(count);
        out.writeUTF("Skin Base");
        out.writeUTF("skin");
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeUTF("other");
        // The declared length is written separately from the bytes, so a case can claim more than
        // it holds, or hold bytes that are no image.
        out.writeInt(length);
        out.write(actual);
        return bytes.toByteArray();
    }

    @Test
    void brokenProjectsAreRefusedAndLeaveTheMixerAsItWas() throws Exception {
        writePart("skin", "base.png", png(64, 64, RED));
        byte[] image = png(64, 64, BLUE);
        int magic = 0x414D4958;
        // Six cases, each broken in one field: wrong magic, version 2, 0 layers, 65 layers, a
        // declared 2_000_001 bytes, and ten zero bytes that decode to no PNG.
        List<byte[]> broken = List.of(
                project(0x12345678, 1, 1, image.length, image),
                project(magic, 2, 1, image.length, image),
                project(magic, 1, 0, image.length, image),
                project(magic, 1, 65, image.length, image),
                project(magic, 1, 1, 2_000_001, image),
                project(magic, 1, 1, image.length, new byte[10]));
        openMixer();
        pick("Skin Base", "base");
        Path file = dir.resolve("broken.anikomix");
        // One file path is reused for every case; each refusal adds one chat line, so case i waits
        // for i + 1 copies of the message.
        for (int i = 0; i < broken.size(); i++) {
            Files.write(file, broken.get(i));
            LocalGame.answerNextDialog(file);
            game.click("Load Project");
            waitForChat("Could not load that Layer Mixer project.", i + 1);
            game.tick(2);
            assertTrue(labels().contains("Skin Base: base"), "case " + i);
            // After every refusal the base label and the red preview remain, so a failed load
            // changes nothing in the mixer.
            assertEquals(RED, preview(0, 0), "case " + i);
        }
    }

    @Test
    void uploadCopiesAPartIntoTheLayerFolderAndWearsIt() throws Exception {
        // A file name with a space checks that the uploaded part keeps its name, minus the
        // extension, as its label.
        Path source = Files.write(dir.resolve("My Base.png"), png(64, 64, RED));
        openMixer();
        game.click("Skin Base");
        LocalGame.answerNextDialog(source);
        game.click("Upload Skin Base");
        waitFor(() -> labels().contains("My Base"));

        // The part is copied byte for byte into the skin layer folder, and the browser then
        // selects it for the layer.
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(parts("skin").resolve("My Base.png")));
        assertEquals(RED, preview(0, 0));
        game.click("Done");
        assertTrue(labels().contains("Skin Base: My Base"));
    }

    @Test
    void partBrowserListsPagesSelectsAndClears() throws Exception {
        // Eight PNGs of mixed case, then h.png is overwritten with green. zz.png is 64x32 and
        // notes.txt is not a PNG, so only .png files, in any case, are listed.
        for (String name : List.of("b.png", "A.PNG", "c.png", "d.png", "e.png", "f.png", "g.png", "h.png")) writePart("skin", name, png(64, 64, RED));
        writePart("skin", "h.png", png(64, 64, GREEN));
        writePart("skin", "zz.png", png(64, 32, BLUE));
        writePart("skin", "notes.txt", new byte[1]);
        openMixer();
        game.click("Skin Base");
        // Names sort regardless of case (A before b), and one page shows seven parts before the
        // Upload, Clear, paging and Done buttons.
        assertEquals(List.of("A", "b", "c", "d", "e", "f", "g", "Upload Skin Base", "Clear Layer", "<", ">", "Done"), labels());
        game.click(">");
        assertEquals(List.of("h", "zz"), labels().subList(0, 2));
        game.click("h");
        assertEquals(GREEN, preview(0, 0));
        game.click("zz");
        // zz is listed, but choosing it is refused with a message, and the green preview from h
        // stays in place.
        assertEquals(List.of("That saved base is not a valid 64x64 PNG."), chat());
        assertEquals(GREEN, preview(0, 0));
        game.click("Clear Layer");
        // Clear Layer empties the base, so no preview is composed.
        assertNull(preview(0, 0));
        game.click("<");
        assertEquals("A", labels().get(0));

        // A PNG that is no 64x64 layer is not copied in; a second file of a taken name gets a number.
        LocalGame.answerNextDialog(Files.write(dir.resolve("legacy.png"), png(64, 32, RED)));
        game.click("Upload Skin Base");
        // Refusal happens before any copy, so no legacy.png appears in the layer folder.
        waitForChat("Each creator base must be a valid 64x64 PNG.", 1);
        assertFalse(Files.exists(parts("skin").resolve("legacy.png")));
        LocalGame.answerNextDialog(Files.write(dir.resolve("h.png"), png(64, 64, WHITE)));
        game.click("Upload Skin Base");
        // h.png is already taken, so the copy is saved under the free name "h 2.png", which the
        // test polls for on disk.
        waitFor(() -> Files.exists(parts("skin").resolve("h 2.png")));
    }
}
