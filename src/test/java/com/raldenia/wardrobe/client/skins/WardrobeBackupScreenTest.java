/*
 * Tests the Backup screen end to end. A library is built directly in the server's WardrobeData and
 * exported through the file dialog into a zip archive. The test then restores it with Replace or
 * Merge import and checks outfits, categories, the selection and the local part files on disk.
 * Each flow needs LocalGame.answerNextDialog called before the click that opens the file chooser,
 * and waitForChat to block until the export or import reports back in chat. The static manifest
 * and zip helpers build hand-made archives, so the refusal test can feed malformed backups and
 * confirm that nothing changes.
 */
package com.raldenia.wardrobe.client.skins;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldenia.wardrobe.data.WardrobeData.SkinRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.gui.screens.ConfirmScreen;

import org.junit.jupiter.api.Test;

import standin.LocalGame;

class WardrobeBackupScreenTest extends ClientScreenTest {
    /**
     * Opaque ARGB colours used to fill one-colour test skins, so that stored bytes can be compared
     * against a fresh png of the same colour.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

    /** Steve's library: "Red" (selected, favourite, filed under Casual) and "Blue" (slim). */
    void library() {
        // The category is added before "red" is filed under it; the export test then checks each
        // of these flags in the manifest.
        data().putSkin(steve(), "red", "Red", false, png(64, 64, RED));
        data().putSkin(steve(), "blue", "Blue", true, png(64, 64, BLUE));
        data().addCategory(steve(), "Casual");
        data().setCategory(steve(), "red", "Casual");
        data().toggleFavorite(steve(), "red");
        data().select(steve(), "red");
    }

    void export(Path file) throws InterruptedException {
        // The answer is queued before the click because that click opens the chooser that consumes
        // it; waiting for the first success message covers the export finishing later.
        LocalGame.answerNextDialog(file);
        game.click("Export Full Backup");
        waitForChat("Wardrobe backup exported.", 1);
    }

    void replace(Path file) {
        // Replace asks for confirmation first, so the file answer is queued only after the
        // ConfirmScreen is up, and "Yes" is what opens the chooser that takes it.
        game.click("Import — Replace");
        assertInstanceOf(ConfirmScreen.class, game.screen());
        LocalGame.answerNextDialog(file);
        game.click("Yes");
    }

    List<String> ids() {
        // Sorted so that comparisons don't depend on the order in which getSkins returns records.
        return data().getSkins(steve()).stream().map(SkinRecord::id).sorted().toList();
    }

    @Test
    void exportWritesManifestOutfitPngsAndLocalFiles() throws Exception {
        library();
        byte[] part = png(64, 64, GREEN);
        // A local part file, which the export must copy under "local/parts/skin/" in the archive,
        // as the last assertion reads back byte for byte.
        writePart("skin", "base.png", part);
        openWardrobe();
        game.click("Backup");
        // The path is given without an extension, and the archive is opened below with the backup
        // extension added, so the export appends it itself.
        export(dir.resolve("backup"));

        try (ZipFile zip = new ZipFile(dir.resolve("backup.anikowardrobe").toFile())) {
            // The manifest is read as UTF-8 JSON; format and formatVersion are the fields that the
            // refusal test later breaks.
            JsonObject manifest = JsonParser.parseString(new String(zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals("anikowardrobe-backup", manifest.get("format").getAsString());
            assertEquals(1, manifest.get("formatVersion").getAsInt());
            assertEquals("red", manifest.get("selectedId").getAsString());
            assertEquals("[\"Casual\"]", manifest.get("categories").toString());
            Map<String, JsonObject> outfits = new HashMap<>();
            // Outfits are keyed by id because the array order isn't asserted; each entry's "png"
            // field names the zip entry that holds that outfit's image.
            manifest.getAsJsonArray("outfits").forEach(e -> outfits.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject()));
            assertEquals(2, outfits.size());
            assertEquals("Casual", outfits.get("red").get("category").getAsString());
            assertTrue(outfits.get("red").get("favorite").getAsBoolean());
            assertTrue(outfits.get("blue").get("slim").getAsBoolean());
            for (String id : List.of("red", "blue")) {
                byte[] stored = zip.getInputStream(zip.getEntry(outfits.get(id).get("png").getAsString())).readAllBytes();
                assertArrayEquals(data().getSkin(steve(), id).pngBytes(), stored);
            }
            assertArrayEquals(part, zip.getInputStream(zip.getEntry("local/parts/skin/base.png")).readAllBytes());
        }
    }

    @Test
    void replaceImportRestoresTheExportedWardrobe() throws Exception {
        library();
        Path base = writePart("skin", "base.png", png(64, 64, GREEN));
        openWardrobe();
        game.click("Backup");
        Path file = dir.resolve("b.anikowardrobe");
        export(file);
        // The wardrobe changes after the backup.
        data().deleteSkin(steve(), "red");
        data().deleteCategory(steve(), "Casual");
        data().putSkin(steve(), "green", "Green", false, png(64, 64, GREEN));
        // Removing base.png and adding extra.png lets the end check that Replace also puts the
        // parts folder back to exactly the backup's files.
        Files.delete(base);
        Path extra = writePart("skin", "extra.png", png(64, 64, GREEN));

        replace(file);
        waitForChat("Wardrobe backup replaced current data.", 1);
        // The extra ticks let the replaced library reach the client before ownLibrary is counted.
        game.tick(3);

        assertEquals(List.of("blue", "red"), ids());
        SkinRecord red = data().getSkin(steve(), "red");
        assertEquals("Red", red.name());
        assertTrue(red.favorite());
        assertEquals("Casual", red.category());
        assertArrayEquals(png(64, 64, RED), red.pngBytes());
        assertTrue(data().getSkin(steve(), "blue").slim());
        assertEquals("red", data().selected(steve()));
        assertEquals(List.of("Casual"), data().getCategories(steve()));
        // Two entries on the client as well shows that the replace reached Steve's client, not
        // just the server data.
        assertEquals(2, ClientSkinManager.ownLibrary().size());
        assertTrue(Files.exists(base));
        assertFalse(Files.exists(extra));
    }

    @Test
    void mergeImportKeepsCurrentOutfitsAndFiles() throws Exception {
        library();
        byte[] oldPart = png(64, 64, GREEN), newPart = png(64, 64, BLUE);
        Path base = writePart("skin", "base.png", oldPart);
        openWardrobe();
        game.click("Backup");
        Path file = dir.resolve("b.anikowardrobe");
        export(file);
        data().deleteSkin(steve(), "red");
        data().putSkin(steve(), "green", "Green", false, png(64, 64, GREEN));
        // Overwriting base.png makes the merge meet a file name already in use.
        Files.write(base, newPart);

        LocalGame.answerNextDialog(file);
        game.click("Import — Merge");
        waitForChat("Wardrobe backup merged.", 1);
        game.tick(3);

        // "blue" was still there, so its copy comes in under a fresh id.
        List<String> ids = ids();
        // Four ids: blue and green as they were, red back from the backup, and blue's copy under a
        // fresh id.
        assertEquals(4, ids.size());
        assertTrue(ids.containsAll(List.of("blue", "green", "red")));
        assertArrayEquals(newPart, Files.readAllBytes(base));
        // The current file keeps its name and bytes, while the backup's copy lands beside it as
        // "base (2).png".
        assertArrayEquals(oldPart, Files.readAllBytes(base.resolveSibling("base (2).png")));
    }

    /**
     * A null version leaves formatVersion out entirely, for the "no version" case. Every outfit
     * points at the same "wardrobe/0.png" entry, so one image serves any count, with ids
     * imported0, imported1, and so on.
     */
    static String manifest(String format, Integer version, int outfits) {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("format", format);
        if (version != null) manifest.addProperty("formatVersion", version);
        JsonArray list = new JsonArray();
        for (int i = 0; i < outfits; i++) {
            JsonObject item = new JsonObject();
            item.addProperty("id", "imported" + i);
            item.addProperty("name", "Imported");
            item.addProperty("png", "wardrobe/0.png");
            list.add(item);
        }
        manifest.add("outfits", list);
        return manifest.toString();
    }

    /**
     * Arguments alternate entry name and content; a String content is written as UTF-8, and any
     * other content must be a byte[].
     */
    static byte[] zip(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object content = namesAndContents[i + 1];
                zip.write(content instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : (byte[]) content);
                zip.closeEntry();
            }
        }
        // The try block closes the ZipOutputStream first, which writes the archive's central
        // directory, so the bytes form a complete zip.
        return bytes.toByteArray();
    }

    @Test
    void badBackupsAreRefusedWithNothingSentOrWritten() throws Exception {
        data().putSkin(steve(), "red", "Red", false, png(64, 64, RED));
        Path base = writePart("skin", "base.png", png(64, 64, GREEN));
        byte[] skin = png(64, 64, BLUE);
        // A valid one-outfit manifest, reused by the cases that break only the entries beside it.
        String good = manifest("anikowardrobe-backup", 1, 1);
        // Insertion order keeps the cases in a fixed run order, and each key doubles as the
        // assertion message.
        Map<String, byte[]> bad = new LinkedHashMap<>();
        bad.put("wrong format", zip("manifest.json", manifest("other-backup", 1, 1), "wardrobe/0.png", skin));
        bad.put("newer version", zip("manifest.json", manifest("anikowardrobe-backup", 2, 1), "wardrobe/0.png", skin));
        bad.put("no version", zip("manifest.json", manifest("anikowardrobe-backup", null, 1), "wardrobe/0.png", skin));
        bad.put("no manifest", zip("wardrobe/0.png", skin));
        bad.put("65 outfits", zip("manifest.json", manifest("anikowardrobe-backup", 1, 65), "wardrobe/0.png", skin));
        // A 64x16 image is a PNG but not a skin size.
        bad.put("bad png", zip("manifest.json", good, "wardrobe/0.png", png(64, 16, BLUE)));
        // Both path cases name entries that would resolve outside the parts folder.
        bad.put("parent path", zip("manifest.json", good, "wardrobe/0.png", skin, "local/parts/../../escaped.png", skin));
        bad.put("absolute path", zip("manifest.json", good, "wardrobe/0.png", skin, "/escaped.png", skin));
        // 33 MiB of zeros deflates to a small entry, so the archive is small but expands past the
        // limit.
        bad.put("expands too far", zip("manifest.json", good, "wardrobe/0.png", skin, "local/parts/skin/big.bin", new byte[33 * 1024 * 1024]));
        openWardrobe();
        game.click("Backup");
        Path file = dir.resolve("bad.anikowardrobe");
        int refused = 0;
        // Every case overwrites the same file and must add one refusal message, leave the library
        // as just "red" and keep base.png.
        for (var entry : bad.entrySet()) {
            Files.write(file, entry.getValue());
            replace(file);
            // Earlier refusal messages stay in chat, so the count to wait for rises by one per
            // case.
            waitForChat("Could not import that wardrobe backup.", ++refused);
            game.tick(3);
            assertEquals(List.of("red"), ids(), entry.getKey());
            assertTrue(Files.exists(base), entry.getKey());
        }
        // Over 32 MiB on disk: a good backup with junk after its end.
        Files.write(file, zip("manifest.json", good, "wardrobe/0.png", skin));
        Files.write(file, new byte[33 * 1024 * 1024], StandardOpenOption.APPEND);
        replace(file);
        waitForChat("Could not import that wardrobe backup.", ++refused);
        game.tick(3);
        assertEquals(List.of("red"), ids());
        // big.bin is also the entry from the "expands too far" case, so its absence shows that no
        // refused import left a partial file behind.
        assertFalse(Files.exists(parts("skin").resolve("big.bin")));
    }
}
