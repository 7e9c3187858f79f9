package com.raldenia.wardrobe.client.skins;

import com.raldenia.wardrobe.network.WardrobeNetwork;
import com.raldenia.wardrobe.network.WardrobePackets;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class SkinEditorScreen extends WardrobeBaseScreen {
    private enum EditLayerTarget { INNER, OUTER, BOTH }
    private enum BrushShape { SQUARE, CIRCLE }
    private enum SymmetryMode { OFF, LEFT_RIGHT }

    private static final Gson GSON = new Gson();
    private static final int SKIN_SIZE = 64;
    private static final int LAYER_FORMAT_VERSION = 2;
    private static final int MAX_LAYERS = 128;
    private static final int MAX_PROJECT_BYTES = 16 * 1024 * 1024;

    private final Screen parent;
    private final String initialName;
    private final String existingId;
    private final int[] pixels = new int[SKIN_SIZE * SKIN_SIZE];
    private final Deque<int[]> undo = new ArrayDeque<>();
    private final Deque<int[]> redo = new ArrayDeque<>();

    private EditBox nameBox;
    private boolean slim;
    private EditLayerTarget editLayerTarget = EditLayerTarget.INNER;
    private int brushSize = 1;
    private BrushShape brushShape = BrushShape.SQUARE;
    private SymmetryMode symmetryMode = SymmetryMode.OFF;
    private final List<Integer> favoriteColors = new ArrayList<>();
    private int modelScale = 92;
    private int zoom = 6;
    private int panX;
    private int panY;
    private float previewYaw;
    private float previewPitch;
    private int layerScroll;
    private boolean previewDirty = true;
    private long lastPreviewMillis;
    private long cleanFingerprint;
    private boolean cleanFingerprintInitialized;
    private long lastAutosaveMillis;
    private boolean draftPromptShown;
    private boolean forceClose;
    private final List<EditorLayer> editorLayers = new ArrayList<>();
    private int activeLayer;

    private static final class EditorLayer {
        String name; int[] data; boolean visible = true; boolean locked; float opacity = 1f;
        EditorLayer(String name, int[] data) { this.name = name; this.data = data; }
    }

    private void refreshPreviewIfDue() {
        if (!previewDirty) return;
        // Redraws at most once every 50 ms. The dirty flag stays set, so a skipped change is drawn
        // on a later call.
        if (System.currentTimeMillis() - lastPreviewMillis < 50L) return;
        forcePreview();
    }

    private void forcePreview() {
        try {
            int[] composite = compositePixels();
            // The composite is already in ABGR order, so it is written to the image without conversion.
            NativeImage image = new NativeImage(SKIN_SIZE, SKIN_SIZE, true);
            try {
                for (int y = 0; y < SKIN_SIZE; y++)
                    for (int x = 0; x < SKIN_SIZE; x++)
                        image.setPixelABGR(x, y, pixelVisible(x, y) ? composite[y * SKIN_SIZE + x] : 0);
                ClientSkinManager.setComposerPreview(ImagePixels.png(image), slim);
            } finally { image.close(); }
            // Only cleared on success, so a failed encode is retried on the next due call.
            previewDirty = false;
            lastPreviewMillis = System.currentTimeMillis();
        } catch (Exception ignored) {}
    }

    private byte[] layerPng(int[] original) {
        try {
            NativeImage image = new NativeImage(SKIN_SIZE, SKIN_SIZE, true);
            try {
                // Layers are stored in their ABGR order as-is.
                for (int y = 0; y < SKIN_SIZE; y++)
                    for (int x = 0; x < SKIN_SIZE; x++)
                        image.setPixelABGR(x, y, original[y * SKIN_SIZE + x]);
                return ImagePixels.png(image);
            } finally { image.close(); }
        } catch (Exception e) { return new byte[0]; }
    }

    private int[] decodeLayerPng(byte[] data) throws Exception {
        try (NativeImage image = NativeImage.read(new ByteArrayInputStream(data))) {
            if (image.getWidth() != SKIN_SIZE || image.getHeight() != SKIN_SIZE)
                throw new IllegalArgumentException("Layer PNG must be 64x64.");
            int[] result = new int[SKIN_SIZE * SKIN_SIZE];
            for (int y = 0; y < SKIN_SIZE; y++) for (int x = 0; x < SKIN_SIZE; x++) result[y*SKIN_SIZE+x] = ImagePixels.getABGR(image,x,y);
            return result;
        }
    }

    private byte[] projectBytes() {
        try {
            syncActiveLayer();
            JsonObject root = new JsonObject();
            root.addProperty("format", "anikoskin");
            root.addProperty("formatVersion", LAYER_FORMAT_VERSION);
            // Both keys are written because the loader reads formatVersion first and falls back to
            // version.
            root.addProperty("version", LAYER_FORMAT_VERSION);
            root.addProperty("app", "Raldenia's Wardrobe");
            root.addProperty("canvasWidth", SKIN_SIZE);
            root.addProperty("canvasHeight", SKIN_SIZE);
            root.addProperty("model", slim ? "slim" : "wide");
            root.addProperty("exportedAt", System.currentTimeMillis());
            root.addProperty("name", nameBox == null ? initialName : nameBox.getValue());
            root.addProperty("slim", slim);
            root.addProperty("activeLayer", activeLayer);
            root.addProperty("brushSize", brushSize);
            root.addProperty("brushShape", brushShape.name());
            root.addProperty("symmetry", symmetryMode.name());
            root.addProperty("editTarget", editLayerTarget.name());
            JsonArray favorites = new JsonArray();
            for (Integer color : favoriteColors) favorites.add(color);
            root.add("favoriteColors", favorites);
            JsonArray layers = new JsonArray();
            for (EditorLayer layer : editorLayers) {
                JsonObject object = new JsonObject();
                object.addProperty("name", layer.name); object.addProperty("visible", layer.visible);
                object.addProperty("locked", layer.locked); object.addProperty("opacity", layer.opacity);
                byte[] png = layerPng(layer.data);
                // An empty array means encoding failed. The exception makes the whole method
                // return empty, which callers treat as failure.
                if (png.length == 0) throw new IllegalStateException("Could not encode layer");
                object.addProperty("png", Base64.getEncoder().encodeToString(png));
                layers.add(object);
            }
            root.add("layers", layers);
            return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) { return new byte[0]; }
    }

    private Path skinProjectFolder() {
        return FabricLoader.getInstance().getConfigDir().resolve("raldenia-wardrobe-skin-projects");
    }

    private void importProjectOrPng() {
        // The native file dialog blocks, so it runs off the client thread.
        new Thread(() -> {
            try {
                Path folder = skinProjectFolder();
                Files.createDirectories(folder);
                String selected;
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer filters = stack.mallocPointer(2);
                    filters.put(stack.UTF8("*.png")).put(stack.UTF8("*.anikoskin")).flip();
                    selected = TinyFileDialogs.tinyfd_openFileDialog(
                            "Import skin or Raldenia skin project", folder.toString(), filters,
                            "Minecraft skin / Raldenia project", false);
                }
                // A cancelled dialog returns null or blank and imports nothing.
                if (selected == null || selected.isBlank()) return;
                Path input = Path.of(selected);
                byte[] data = Files.readAllBytes(input);
                String lower = input.getFileName().toString().toLowerCase(Locale.ROOT);
                // The load changes editor state and calls init(), so it is handed back to the
                // client thread.
                minecraft.execute(() -> {
                    try { if (lower.endsWith(".anikoskin")) loadProjectBytes(data); else loadPngIntoProject(data, input.getFileName().toString()); }
                    catch (Exception e) { error("Could not import that file: " + safeMessage(e)); }
                });
            } catch (Throwable t) {
                // Keep the editor usable when the picker or the file read fails.
                if (minecraft != null) minecraft.execute(() -> error("Could not open or read that file."));
            }
        }, "Raldenia-Skin-Editor-Import").start();
    }

    private void loadPngIntoProject(byte[] data, String fileName) throws Exception {
        int[] imported;
        try (NativeImage image = NativeImage.read(new ByteArrayInputStream(data))) {
            if (image.getWidth() != 64 || image.getHeight() != 64)
                throw new IllegalArgumentException("PNG must be a 64x64 Minecraft skin.");
            imported = new int[64 * 64];
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++) imported[y * 64 + x] = ImagePixels.getABGR(image, x, y);
        }
        // Importing a normal skin starts a fresh single-layer project and drops the history.
        editorLayers.clear(); editorLayers.add(new EditorLayer("Skin", imported));
        activeLayer = 0; System.arraycopy(imported, 0, pixels, 0, pixels.length);
        undo.clear(); redo.clear(); clearSelection(); layerScroll = 0; previewDirty = true;
        init();
        if (nameBox != null) {
            // Strips a trailing .png in any case, so "Steve.PNG" becomes "Steve". A blank result
            // leaves the name box unchanged.
            String name = fileName.replaceFirst("(?i)\\.png$", "");
            if (!name.isBlank()) nameBox.setValue(name);
        }
        forcePreview();
    }

    private void loadProjectBytes(byte[] data) throws Exception {
        // 16 * 1024 * 1024 = 16,777,216 bytes; larger files are refused before any JSON parsing.
        if (data.length > MAX_PROJECT_BYTES) throw new IllegalArgumentException("Project file is too large.");
        JsonObject root = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        String format = root.has("format") ? root.get("format").getAsString() : "";
        // A missing format key reads as "" and is rejected like any other value.
        if (!"anikoskin".equals(format)) throw new IllegalArgumentException("Not an .anikoskin project.");
        int version = root.has("formatVersion") ? root.get("formatVersion").getAsInt() :
                root.has("version") ? root.get("version").getAsInt() : 0;
        // Versions 1 and 2 are accepted; fields other than the layers are optional.
        if (version < 1 || version > LAYER_FORMAT_VERSION) throw new IllegalArgumentException("Unsupported project version.");
        // Canvas size keys are optional, but if present they must be 64.
        if (root.has("canvasWidth") && root.get("canvasWidth").getAsInt() != SKIN_SIZE)
            throw new IllegalArgumentException("Unsupported canvas width.");
        if (root.has("canvasHeight") && root.get("canvasHeight").getAsInt() != SKIN_SIZE)
            throw new IllegalArgumentException("Unsupported canvas height.");
        JsonArray array = root.getAsJsonArray("layers");
        // A project needs 1 to 128 layers; a missing array is rejected too.
        if (array == null || array.size() == 0 || array.size() > MAX_LAYERS)
            throw new IllegalArgumentException("Project has an invalid layer list.");
        // Layers are decoded into a separate list first, so a bad PNG or field throws before
        // editorLayers is touched.
        List<EditorLayer> loaded = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JsonObject object = array.get(i).getAsJsonObject();
            byte[] png = Base64.getDecoder().decode(object.get("png").getAsString());
            // Unnamed layers get one-based names, so the first is "Layer 1".
            EditorLayer layer = new EditorLayer(object.has("name") ? object.get("name").getAsString() : "Layer " + (i+1), decodeLayerPng(png));
            layer.visible = !object.has("visible") || object.get("visible").getAsBoolean();
            layer.locked = object.has("locked") && object.get("locked").getAsBoolean();
            // Opacity is clamped to 0..1, so 1.7 loads as 1 and -0.2 as 0.
            layer.opacity = object.has("opacity") ? Math.max(0f, Math.min(1f, object.get("opacity").getAsFloat())) : 1f;
            loaded.add(layer);
        }
        editorLayers.clear(); editorLayers.addAll(loaded);
        // The arm model comes only from the saved flag, never from the pixel content.
        slim = root.has("slim") && root.get("slim").getAsBoolean();
        // Defaults to the last layer, and out-of-range indexes are clamped; an index of 5 with 3
        // layers becomes 2.
        activeLayer = clamp(root.has("activeLayer") ? root.get("activeLayer").getAsInt() : loaded.size()-1, 0, loaded.size()-1);
        if (root.has("brushSize")) brushSize = clamp(root.get("brushSize").getAsInt(), 1, 8);
        // An unknown enum name keeps the current value instead of failing the load.
        try { if (root.has("brushShape")) brushShape = BrushShape.valueOf(root.get("brushShape").getAsString()); } catch (Exception ignored) {}
        try { if (root.has("symmetry")) symmetryMode = SymmetryMode.valueOf(root.get("symmetry").getAsString()); } catch (Exception ignored) {}
        try { if (root.has("editTarget")) editLayerTarget = EditLayerTarget.valueOf(root.get("editTarget").getAsString()); } catch (Exception ignored) {}
        favoriteColors.clear();
        if (root.has("favoriteColors")) {
            JsonArray favorites = root.getAsJsonArray("favoriteColors");
            // At most the first 8 favorite colors are kept.
            for (int i = 0; i < Math.min(8, favorites.size()); i++) favoriteColors.add(favorites.get(i).getAsInt());
        }
        // Loads the active layer into the working buffer; later edits go to pixels.
        System.arraycopy(editorLayers.get(activeLayer).data, 0, pixels, 0, pixels.length);
        undo.clear(); redo.clear(); clearSelection(); layerScroll = 0; previewDirty = true;
        init();
        if (nameBox != null && root.has("name")) nameBox.setValue(root.get("name").getAsString());
        forcePreview();
    }

    private void exportPng() {
        byte[] data = png();
        if (data.length == 0) { error("Could not encode this skin."); return; }
        chooseExportPath("Export flattened Minecraft skin", safeBaseName() + ".png", "*.png", "PNG skin files", data, ".png");
    }

    private void exportProject() {
        byte[] data = projectBytes();
        if (data.length == 0) { error("Could not encode this project."); return; }
        chooseExportPath("Export Raldenia skin project", skinProjectFolder().resolve(safeBaseName() + ".anikoskin").toString(), "*.anikoskin", "Raldenia skin projects", data, ".anikoskin");
    }

    private void chooseExportPath(String title, String defaultName, String pattern, String description, byte[] data, String extension) {
        new Thread(() -> {
            try {
                String output;
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer filters = stack.mallocPointer(1); filters.put(stack.UTF8(pattern)).flip();
                    output = TinyFileDialogs.tinyfd_saveFileDialog(title, defaultName, filters, description);
                }
                if (output == null || output.isBlank()) return;
                // The extension check ignores case, so "skin.PNG" is kept and "skin" becomes
                // "skin.png".
                if (!output.toLowerCase(Locale.ROOT).endsWith(extension)) output += extension;
                Files.write(Path.of(output), data);
            } catch (Throwable t) { if (minecraft != null) minecraft.execute(() -> error("Could not export that file.")); }
        }, "Raldenia-Skin-Editor-Export").start();
    }

    private String safeBaseName() {
        String name = nameBox == null ? initialName : nameBox.getValue().trim();
        if (name.isBlank()) name = "skin";
        // Replaces \ / : * ? " < > | with underscores, so "a/b:c" becomes "a_b_c". The name is
        // trimmed only when the name box exists.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
    private static String safeMessage(Exception e) { String m = e.getMessage(); return m == null || m.isBlank() ? "invalid file" : m; }

    /**
     * Flattens all layers without the pixelVisible filter that the preview applies.
     */
    private byte[] png() { try { int[] composite = compositePixels(); NativeImage image = new NativeImage(64, 64, true);
            try { for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setPixelABGR(x, y, composite[y * 64 + x]); return ImagePixels.png(image);
            } finally { image.close(); } } catch (Exception e) { return new byte[0]; } }

    private void save(boolean asNewSkin) {
        String name = nameBox.getValue().trim();
        if (name.isBlank()) { error("Enter a skin name."); return; }
        byte[] data = png();
        if (data.length == 0) { error("Could not encode this skin."); return; }
        // A fresh random id is used when there is no existing skin or when saving as a copy.
        if (existingId == null || asNewSkin) WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Upload(UUID.randomUUID().toString(), name, slim, data));
        else WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Update(existingId, name, slim, data));
        // The draft is deleted so the next editor does not offer to recover already-saved work.
        // forceClose skips the unsaved-changes prompt.
        cleanFingerprint = contentFingerprint(); cleanFingerprintInitialized = true; deleteDraft(); forceClose = true;
        ClientSkinManager.clearComposerPreview(); minecraft.gui.setScreen(parent);
    }

    /**
     * Errors are dropped when there is no player to receive them.
     */
    private void error(String message) { if (minecraft.player != null) minecraft.player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED)); }

    @Override public void onClose() {
        if (!forceClose && hasUnsavedChanges()) {
            // Declining the discard returns to this same screen with its state intact.
            minecraft.gui.setScreen(new ConfirmScreen(discard -> {
                if (discard) { forceClose = true; deleteDraft(); closeToParent(false); }
                else minecraft.gui.setScreen(this);
            }, Component.literal("Discard unsaved skin changes?"),
                    Component.literal("Your unsaved pixel, layer, and project changes will be lost.")));
            return;
        }
        closeToParent(false);
    }

    private void closeToParent(boolean preserveDraft) { if (!preserveDraft) deleteDraft(); ClientSkinManager.clearComposerPreview(); minecraft.gui.setScreen(parent); }
    private void resetEditorView() { previewYaw = 0f; previewPitch = 0f; modelScale = 92; zoom = 6; panX = 0; panY = 0; previewDirty = true; }
    private Path draftPath() { return minecraft.gameDirectory.toPath().resolve("raldenia-skin-editor-autosave.anikoskin"); }
    /**
     * An empty draft file counts as no draft.
     */
    private boolean hasDraft() { try { return Files.isRegularFile(draftPath()) && Files.size(draftPath()) > 0; } catch (Exception e) { return false; } }
    private void deleteDraft() { try { Files.deleteIfExists(draftPath()); } catch (Exception ignored) {} }
    /**
     * Stays false until a baseline has been recorded, so before that there is no discard prompt
     * and no autosave.
     */
    private boolean hasUnsavedChanges() { return cleanFingerprintInitialized && contentFingerprint() != cleanFingerprint; }
    /**
     * A 64-bit FNV-1a style hash over the model flag, the name, the layer count, the active index
     * and each layer's settings and pixels. Each value is XORed in whole, not byte by byte, and
     * ints are sign-extended to long first. Equal fingerprints are taken to mean no change, so a
     * collision would hide edits.
     */
    private long contentFingerprint() {
        long h = 0xcbf29ce484222325L; h = mix(h, slim ? 1 : 0); String name = nameBox == null ? initialName : nameBox.getValue();
        for (int i = 0; i < name.length(); i++) h = mix(h, name.charAt(i));
        h = mix(h, editorLayers.size()); h = mix(h, activeLayer);
        for (int layer = 0; layer < editorLayers.size(); layer++) {
            EditorLayer settings = editorLayers.get(layer);
            for (int i = 0; i < settings.name.length(); i++) h = mix(h, settings.name.charAt(i));
            h = mix(h, settings.visible ? 1 : 0); h = mix(h, settings.locked ? 1 : 0);
            h = mix(h, Float.floatToIntBits(settings.opacity));
            // The active layer's edits live in pixels, not in its data array, so hashing data here
            // would miss strokes made since the last sync.
            int[] source = layer == activeLayer ? pixels : settings.data;
            for (int color : source) h = mix(h, color);
        }
        return h;
    }
    private static long mix(long h, long v) { return (h ^ v) * 0x100000001b3L; }
    private void autosaveDraftIfNeeded() {
        if (!hasUnsavedChanges()) return; long now = System.currentTimeMillis();
        // Writes the draft at most once every 3000 ms while there are unsaved changes; a failed
        // write is retried on a later tick.
        if (now - lastAutosaveMillis < 3000L) return; lastAutosaveMillis = now;
        byte[] data = projectBytes(); if (data.length == 0) return;
        try { Files.write(draftPath(), data); } catch (Exception ignored) {}
    }
    private void maybePromptDraftRecovery() {
        // Offers recovery at most once per screen instance.
        if (draftPromptShown || !hasDraft() || minecraft == null) return;
        draftPromptShown = true;
        minecraft.execute(() -> {
            // This runs later on the client thread, so it does nothing if the user has already
            // left this screen.
            if (minecraft.gui.screen() != this) return;
            minecraft.gui.setScreen(new ConfirmScreen(recover -> {
                if (recover) {
                    // A zero baseline makes the recovered draft count as unsaved, unless its hash
                    // happens to be zero. Closing then asks before discarding it, and autosave
                    // keeps rewriting it.
                    try { loadProjectBytes(Files.readAllBytes(draftPath())); cleanFingerprint = 0L; cleanFingerprintInitialized = true; }
                    catch (Exception e) { error("Could not recover the autosaved skin draft."); deleteDraft(); }
                } else deleteDraft();
                minecraft.gui.setScreen(this);
            }, Component.literal("Recover skin editor draft?"),
                    Component.literal("An autosaved .anikoskin draft from an interrupted edit was found.")));
        });
    }
    @Override public void tick() { super.tick(); autosaveDraftIfNeeded(); }
    @Override public void removed() { ClientSkinManager.clearComposerPreview(); super.removed(); }
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Pitch is kept within -85 to 85 degrees.
     */
    private static float clampPitch(float pitch) { return Math.max(-85f, Math.min(85f, pitch)); }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Blends toward a fixed tint and keeps alpha; red 0, green 0, blue 255 gives (0+255)/2 = 127,
     * (0+213)/2 = 106 and 255/2 = 127.
     */
    private static int selectionTint(int color) { return rgba(((color & 0xff) + 255) / 2, ((color >>> 8 & 0xff) + 213) / 2, ((color >>> 16 & 0xff)) / 2, color >>> 24); }

    private static int rgba(int red, int green, int blue, int alpha) {
        // Packs in ABGR layout with red in the low byte: rgba(0x11, 0x22, 0x33, 0xFF) =
        // 0xFF332211.
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    /**
     * Swaps the red and blue bytes and keeps alpha, so 0xFF332211 becomes 0xFF112233.
     */
    private static int abgrToArgb(int color) {
        return ((color >>> 24) & 0xff) << 24 | (color & 0xff) << 16 | ((color >>> 8) & 0xff) << 8 | ((color >>> 16) & 0xff);
    }

    private static String toHex(int color) {
        // Reads red from the low byte and drops alpha, so ABGR 0xFF332211 prints as "#112233".
        return String.format(Locale.ROOT, "#%02X%02X%02X", color & 0xff, (color >>> 8) & 0xff, (color >>> 16) & 0xff);
    }
}
