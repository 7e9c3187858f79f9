/*
 * Combines a stack of 64x64 PNG skin layers into one skin and shows it as a preview you can
 * rotate. The result can be uploaded to the server, opened in the pixel editor, or saved as a
 * project file. rebuild() recreates every widget from the layers list and the scroll offset, then
 * recomposes the preview. The layer browser reads layers through layerName and layerFolder and
 * hands a choice back through selectLayer. Project save and load run their file dialogs on
 * background threads and post screen changes back through minecraft.execute. openingChild marks a
 * switch to a child screen, so removed() keeps the composer preview held by ClientSkinManager;
 * other exits clear it.
 */
package com.raldenia.wardrobe.client.skins;

import com.raldenia.wardrobe.network.WardrobeNetwork;
import com.raldenia.wardrobe.network.WardrobePackets;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class SkinComposerScreen extends WardrobeBaseScreen {

    /**
     * The two arrays are matched by index to build the default layers. composeLayers finds the
     * bottom layer by the exact name "Skin Base", so renaming that entry would leave nothing to
     * compose.
     */
    static final String[] LAYER_NAMES = {
            "Skin Base", "Outfit Base", "Hair Base", "Face Base", "Accessory"
    };
    static final String[] LAYER_FOLDERS = {
            "skin", "outfit", "hair", "face", "accessory"
    };

    /**
     * The screen that closeToParent returns to, both from Back and from onClose.
     */
    private final Screen parent;
    /**
     * Selects the slim or wide model. It is sent with the preview and the upload, and a loaded
     * project replaces it.
     */
    private boolean slim;
    private final List<MixLayer> layers = new ArrayList<>();
    private EditBox nameBox;
    /**
     * Holds the outfit name while the edit box is recreated or a child screen is open. A loaded
     * project also writes it here before the box is refilled.
     */
    private String rememberedName = "New Outfit";
    private float previewYaw;
    private boolean draggingPreview;
    private double lastMouseX;
    /**
     * The last composed PNG, or null when there is no visible Skin Base or composing failed. While
     * it is null the 3D preview is hidden and dragging is disabled.
     */
    private byte[] composedPreview;
    /**
     * Set just before a child screen opens, so the next removed() call keeps the shared preview
     * instead of clearing it.
     */
    private boolean openingChild;
    /**
     * Index of the first layer shown in the row list. rebuild and mouseScrolled keep it between 0
     * and layers.size() - rows.
     */
    private int scroll;

    public SkinComposerScreen(Screen parent, boolean slim) {
        super(Component.literal("Layer Mixer"));
        this.parent = parent;
        this.slim = slim;
        for (int i = 0; i < LAYER_NAMES.length; i++) {
            layers.add(new MixLayer(LAYER_NAMES[i], LAYER_FOLDERS[i]));
        }
    }

    @Override
    protected void init() {
        rebuild();
    }

    private void rebuild() {
        // The old box's text is copied before clearWidgets drops it. On the first init there is no
        // box yet.
        if (nameBox != null) {
            rememberedName = nameBox.getValue();
        }
        clearWidgets();
        int left = Math.max(12, width / 2 - 250);
        int y = 45;
        nameBox = new EditBox(
                font,
                left,
                y,
                235,
                20,
                Component.literal("Mixer project / outfit name")
        );
        nameBox.setValue(rememberedName);
        addRenderableWidget(nameBox);

        // The number of row slots depends on screen height, limited to 3 to 7. For example, height
        // 300 gives (300 - 165) / 25 = 5 rows, and height 120 gives a negative value, raised to 3.
        int rows = Math.max(3, Math.min(7, (height - 165) / 25));
        int maxScroll = Math.max(0, layers.size() - rows);
        // This clamp also brings back the deliberately large value set by addCustomLayer. For
        // example, 7 layers with 5 rows gives a max scroll of 2.
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        // Each button's lambda captures this row's list index and layer object, so a click acts on
        // the layer shown at the time of the last rebuild.
        for (int row = 0; row < rows && scroll + row < layers.size(); row++) {
            int index = scroll + row;
            int rowY = y + 28 + row * 25;
            MixLayer layer = layers.get(index);
            String layerSource = layer.selectedName == null ? "Choose" : layer.selectedName;
            addRenderableWidget(Button.builder(
                    Component.literal(layer.name + ": " + layerSource),
                    button -> openLayerBrowser(index)
            ).bounds(left, rowY, 150, 20).build());
            addRenderableWidget(Button.builder(
                    Component.literal(layer.visible ? "✓" : "×"),
                    button -> {
                        layer.visible = !layer.visible;
                        refreshPreview();
                        rebuild();
                    }
            ).bounds(left + 154, rowY, 24, 20).build());
            addRenderableWidget(Button.builder(
                    Component.literal("↑"),
                    button -> moveLayer(index, -1)
            ).bounds(left + 182, rowY, 24, 20).build());
            addRenderableWidget(Button.builder(
                    Component.literal("↓"),
                    button -> moveLayer(index, 1)
            ).bounds(left + 210, rowY, 24, 20).build());
        }

        // The footer is placed below every row slot, even empty ones, so the buttons stay in the
        // same place as the list scrolls.
        int footerY = y + 32 + rows * 25;
        addRenderableWidget(Button.builder(
                Component.literal("+ Custom Layer"),
                button -> addCustomLayer()
        ).bounds(left, footerY, 112, 20).build());
        addRenderableWidget(Button.builder(
                Component.literal("Remove Layer"),
                button -> removeLastCustom()
        ).bounds(left + 117, footerY, 117, 20).build());

        addRenderableWidget(Button.builder(
                Component.literal("Save Project"),
                button -> saveProject()
        ).bounds(left, footerY + 25, 112, 20).build());
        addRenderableWidget(Button.builder(
                Component.literal("Load Project"),
                button -> loadProject()
        ).bounds(left + 117, footerY + 25, 117, 20).build());

        addRenderableWidget(Button.builder(
                Component.literal("Save to Wardrobe"),
                button -> composeAndUpload()
        ).bounds(left, footerY + 50, 112, 20).build());
        addRenderableWidget(Button.builder(
                Component.literal("Edit Skin"),
                button -> openPixelEditor()
        ).bounds(left + 117, footerY + 50, 117, 20).build());
        addRenderableWidget(Button.builder(
                Component.literal("Reset All"),
                button -> resetAll()
        ).bounds(left, footerY + 75, 112, 20).build());
        addRenderableWidget(Button.builder(
                Component.literal("Back"),
                button -> closeToParent()
        ).bounds(left + 117, footerY + 75, 117, 20).build());
        // Each rebuild recomposes, so reordering, adding or removing layers shows up in the
        // preview at once.
        refreshPreview();
    }

    private void addCustomLayer() {
        // The new number is one more than the count of layers whose name has the custom prefix.
        // For example, two existing custom layers give "Custom Layer 3".
        int count = 1;
        for (MixLayer layer : layers) {
            if (layer.name.startsWith("Custom Layer")) {
                count++;
            }
        }
        layers.add(new MixLayer("Custom Layer " + count, "custom"));
        // The value is past the valid range on purpose; rebuild clamps it to the maximum, which
        // scrolls the list to show the new last row.
        scroll = layers.size();
        rebuild();
    }

    private void removeLastCustom() {
        // Searches from the end, so the most recently listed custom layer is removed. Layers
        // without the prefix are never touched, and nothing happens if there is none.
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.get(i).name.startsWith("Custom Layer")) {
                layers.remove(i);
                rebuild();
                return;
            }
        }
    }

    private void moveLayer(int index, int delta) {
        int target = index + delta;
        // Moves past either end are ignored, so the top layer cannot go up and the bottom one
        // cannot go down.
        if (target < 0 || target >= layers.size()) {
            return;
        }
        Collections.swap(layers, index, target);
        // When a layer moves above the visible window, the window follows it. A move below the
        // window is not followed.
        if (target < scroll) {
            scroll = target;
        }
        rebuild();
    }

    private void openLayerBrowser(int index) {
        // The name is saved because the browser replaces this screen. openingChild keeps the
        // preview alive while the browser is open.
        rememberedName = nameBox.getValue();
        openingChild = true;
        minecraft.gui.setScreen(new SkinPartBrowserScreen(this, index));
    }

    String layerName(int index) {
        return layers.get(index).name;
    }

    /**
     * Each layer's parts live in its own subfolder under the config directory, so custom layers
     * share the "custom" folder.
     */
    Path layerFolder(int index) {
        return FabricLoader.getInstance()
                .getConfigDir()
                .resolve("raldenia-wardrobe-parts")
                .resolve(layers.get(index).folder);
    }

    void selectLayer(int index, String name, byte[] bytes) {
        MixLayer layer = layers.get(index);
        // Passing null bytes clears the layer's selection rather than reporting an error.
        if (bytes == null) {
            layer.bytes = null;
            layer.selectedName = null;
            refreshPreview();
            return;
        }
        try {
            validateLayer(bytes);
            // A copy is stored, so later changes to the caller's array do not affect the layer. If
            // validation fails, the layer keeps its previous image and an error is shown in chat.
            layer.bytes = bytes.clone();
            layer.selectedName = name;
            refreshPreview();
        } catch (Exception exception) {
            error("Each mixer layer must be a valid 64x64 PNG.");
        }
    }

    static void validateLayer(byte[] bytes) throws Exception {
        // Throws if the bytes do not decode or the size is not exactly 64x64. The decoded image is
        // closed either way.
        try (NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes))) {
            if (image.getWidth() != 64 || image.getHeight() != 64) {
                throw new IllegalArgumentException();
            }
        }
    }

    void refreshPreview() {
        try {
            composedPreview = composeLayers(false);
            ClientSkinManager.setComposerPreview(composedPreview, slim);
        } catch (Throwable exception) {
            composedPreview = null;
            ClientSkinManager.clearComposerPreview();
        }
    }

    private byte[] composeLayers(boolean required) throws Exception {
        // The base is the first visible "Skin Base" layer that has an image. It always goes at the
        // bottom wherever it sits in the list, and every other visible layer is blended over it in
        // list order, so later entries end up on top.
        MixLayer base = layers.stream()
                .filter(layer -> layer.name.equals("Skin Base")
                        && layer.visible
                        && layer.bytes != null)
                .findFirst()
                .orElse(null);
        if (base == null) {
            // The required flag decides how a missing base is reported. Upload and the editor need
            // the IllegalStateException to show its message; the preview just gets null.
            if (required) {
                throw new IllegalStateException("A visible Skin Base is required.");
            }
            return null;
        }
        // root is closed in the finally block instead of a try-with-resources, because it must
        // stay open until png() has encoded it.
        NativeImage root = NativeImage.read(new ByteArrayInputStream(base.bytes));
        try {
            for (MixLayer layer : layers) {
                if (layer == base || !layer.visible || layer.bytes == null) {
                    continue;
                }
                try (NativeImage overlay = NativeImage.read(
                        new ByteArrayInputStream(layer.bytes)
                )) {
                    // The fixed 64x64 loops assume the size that validateLayer checks when a layer
                    // is chosen.
                    for (int y = 0; y < 64; y++) {
                        for (int x = 0; x < 64; x++) {
                            root.setPixelABGR(x, y, blend(
                                    ImagePixels.getABGR(root, x, y),
                                    ImagePixels.getABGR(overlay, x, y)
                            ));
                        }
                    }
                }
            }
            return ImagePixels.png(root);
        } finally {
            root.close();
        }
    }

    private void openPixelEditor() {
        rememberedName = nameBox.getValue();
        try {
            // Composing happens before openingChild is set, so a failure leaves this screen open
            // with the flag unchanged.
            byte[] composed = composeLayers(true);
            openingChild = true;
            minecraft.gui.setScreen(SkinEditorScreen.fromComposed(
                    this,
                    rememberedName,
                    slim,
                    composed
            ));
        } catch (IllegalStateException exception) {
            error(exception.getMessage());
        } catch (Throwable exception) {
            error("Could not compose those layers.");
        }
    }

    private void composeAndUpload() {
        rememberedName = nameBox.getValue();
        try {
            // Composing comes first, so a missing Skin Base is reported before a blank name.
            byte[] composed = composeLayers(true);
            String name = rememberedName.trim();
            if (name.isBlank()) {
                error("Enter a name for the wardrobe outfit.");
                return;
            }
            // Each upload gets a new random id, so saving the same mix twice sends two separate
            // entries.
            WardrobeNetwork.CHANNEL.sendToServer(
                    new WardrobePackets.Upload(
                            UUID.randomUUID().toString(),
                            name,
                            slim,
                            composed
                    )
            );
            // The screen closes right after sending; no server reply is awaited here.
            closeToParent();
        } catch (IllegalStateException exception) {
            error(exception.getMessage());
        } catch (Throwable exception) {
            error("Could not compose those layers.");
        }
    }

    private void resetAll() {
        // The typed name and the slim setting survive a reset. The five default layers come back
        // with no images and all visible.
        rememberedName = nameBox.getValue();
        layers.clear();
        for (int i = 0; i < LAYER_NAMES.length; i++) {
            layers.add(new MixLayer(LAYER_NAMES[i], LAYER_FOLDERS[i]));
        }
        previewYaw = 0f;
        scroll = 0;
        rebuild();
    }

    private Path projectFolder() {
        return FabricLoader.getInstance()
                .getConfigDir()
                .resolve("raldenia-wardrobe-mixer-projects");
    }

    private void saveProject() {
        rememberedName = nameBox.getValue();
        // The native file dialog blocks until closed, so it runs on its own thread. Messages are
        // posted back to the client thread with minecraft.execute.
        new Thread(() -> {
            try {
                Files.createDirectories(projectFolder());
                String selected;
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer filters = stack.mallocPointer(1);
                    filters.put(stack.UTF8("*.anikomix")).flip();
                    selected = TinyFileDialogs.tinyfd_saveFileDialog(
                            "Save Layer Mixer Project",
                            projectFolder()
                                    .resolve(safeName(rememberedName) + ".anikomix")
                                    .toString(),
                            filters,
                            "Raldenia Layer Mixer project"
                    );
                }
                // Cancelling the dialog returns null or blank, and then nothing is written or
                // reported.
                if (selected == null || selected.isBlank()) {
                    return;
                }
                // The extension is added only when missing. For example, "outfit" becomes
                // "outfit.anikomix", while "outfit.anikomix" is left as it is.
                Path path = Path.of(selected.endsWith(".anikomix")
                        ? selected
                        : selected + ".anikomix");
                writeProject(path);
                if (minecraft != null) {
                    minecraft.execute(() -> info("Layer Mixer project saved."));
                }
            } catch (Throwable exception) {
                if (minecraft != null) {
                    minecraft.execute(() -> error("Could not save Layer Mixer project."));
                }
            }
        }, "Raldenia-Mixer-Save").start();
    }

    private void loadProject() {
        new Thread(() -> {
            try {
                Files.createDirectories(projectFolder());
                String selected;
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer filters = stack.mallocPointer(1);
                    filters.put(stack.UTF8("*.anikomix")).flip();
                    selected = TinyFileDialogs.tinyfd_openFileDialog(
                            "Load Layer Mixer Project",
                            projectFolder().toString(),
                            filters,
                            "Raldenia Layer Mixer project",
                            false
                    );
                }
                if (selected == null || selected.isBlank()) {
                    return;
                }
                // readProject posts the new state to the client thread before this rebuild is
                // posted, so the rebuild runs after the state swap.
                readProject(Path.of(selected));
                if (minecraft != null) {
                    // rebuild keeps the box's text, so the loaded name is put into the box first.
                    minecraft.execute(() -> {
                        nameBox.setValue(rememberedName);
                        rebuild();
                    });
                }
            } catch (Throwable exception) {
                if (minecraft != null) {
                    minecraft.execute(() -> error("Could not load that Layer Mixer project."));
                }
            }
        }, "Raldenia-Mixer-Load").start();
    }

    /**
     * The layout is: magic, version 1, name, slim flag, layer count, then for each layer its name,
     * folder, visible flag, a flag followed by the selected name if present, and the byte length
     * (-1 for none) followed by the bytes. readProject reads these fields in exactly this order.
     */
    private void writeProject(Path path) throws IOException {
        try (DataOutputStream stream = new DataOutputStream(
                new BufferedOutputStream(Files.newOutputStream(path))
        )) {
            // File magic followed by the format version
            stream.writeInt(0x414D4958);
            stream.writeInt(1);
            stream.writeUTF(rememberedName);
            stream.writeBoolean(slim);
            stream.writeInt(layers.size());
            for (MixLayer layer : layers) {
                stream.writeUTF(layer.name);
                stream.writeUTF(layer.folder);
                stream.writeBoolean(layer.visible);
                stream.writeBoolean(layer.selectedName != null);
                if (layer.selectedName != null) {
                    stream.writeUTF(layer.selectedName);
                }
                stream.writeInt(layer.bytes == null ? -1 : layer.bytes.length);
                if (layer.bytes != null) {
                    stream.write(layer.bytes);
                }
            }
        }
    }

    private void readProject(Path path) throws IOException {
        try (DataInputStream stream = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(path))
        )) {
            // Both the magic and the version must match; anything else fails as an unreadable
            // file.
            if (stream.readInt() != 0x414D4958 || stream.readInt() != 1) {
                throw new IOException();
            }
            String name = stream.readUTF();
            boolean loadedSlim = stream.readBoolean();
            int count = stream.readInt();
            // A project must have between 1 and 64 layers, which limits how much a corrupt count
            // can make the loop read.
            if (count < 1 || count > 64) {
                throw new IOException();
            }
            List<MixLayer> loaded = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                MixLayer layer = new MixLayer(stream.readUTF(), stream.readUTF());
                layer.visible = stream.readBoolean();
                if (stream.readBoolean()) {
                    layer.selectedName = stream.readUTF();
                }
                int length = stream.readInt();
                if (length >= 0) {
                    // Lengths over 2,000,000 bytes are rejected before reading, so a bad length
                    // cannot cause a huge allocation.
                    if (length > 2_000_000) {
                        throw new IOException();
                    }
                    layer.bytes = stream.readNBytes(length);
                    // readNBytes returns fewer bytes at end of stream instead of failing, so a
                    // short result is turned into an EOFException here.
                    if (layer.bytes.length != length) {
                        throw new EOFException();
                    }
                }
                loaded.add(layer);
            }
            // Current state is replaced only after every layer has been read, so a failed load
            // leaves the screen unchanged. It is replaced on the client thread, which reads it.
            minecraft.execute(() -> {
                layers.clear();
                layers.addAll(loaded);
                rememberedName = name;
                slim = loadedSlim;
                scroll = 0;
            });
        }
    }

    private static String safeName(String value) {
        // Characters not allowed in Windows file names become underscores, so "a/b:c" gives
        // "a_b_c". A null or blank name falls back to "Layer Mixer".
        String name = value == null ? "Layer Mixer" : value.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return name.isBlank() ? "Layer Mixer" : name;
    }

    /**
     * Straight (non-premultiplied) "over" blend of 32-bit pixels. A transparent source leaves the
     * destination as it is, and an opaque source replaces it. The destination's colour counts by
     * its own alpha. For example, with source alpha 128 over an opaque destination the weights
     * are about 0.502 and 0.498, so channel values 200 over 100 give about 150; over a
     * transparent one the source colour stays.
     */
    private static int blend(int destination, int source) {
        // Alpha is taken from the top byte. The three colour bytes are handled the same way and
        // packed back in the same positions, so their order only has to match between input and
        // output.
        int sourceAlpha = (source >>> 24) & 0xFF;
        if (sourceAlpha == 0) {
            return destination;
        }
        if (sourceAlpha == 255) {
            return source;
        }
        int destinationAlpha = (destination >>> 24) & 0xFF;
        float sourceWeight = sourceAlpha / 255f;
        float destinationWeight = destinationAlpha / 255f * (1f - sourceWeight);
        float outWeight = sourceWeight + destinationWeight;
        // Coverage adds the source to what is left of the destination, capped at 255. For example,
        // 128 over 255 gives 128 + 255 * (1 - 0.502), about 255.
        int alpha = Math.min(
                255,
                (int) (sourceAlpha + destinationAlpha * (1f - sourceWeight))
        );
        // Dividing by outWeight turns the summed weights back into straight colour. It is never
        // zero here, because an alpha-0 source has already returned.
        int red = (int) ((((source >>> 16) & 0xFF) * sourceWeight
                + ((destination >>> 16) & 0xFF) * destinationWeight) / outWeight);
        int green = (int) ((((source >>> 8) & 0xFF) * sourceWeight
                + ((destination >>> 8) & 0xFF) * destinationWeight) / outWeight);
        int blue = (int) (((source & 0xFF) * sourceWeight
                + (destination & 0xFF) * destinationWeight) / outWeight);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private void error(String message) {
        // Messages go to chat only while a player exists; otherwise they are dropped.
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(
                    Component.literal(message).withStyle(ChatFormatting.RED)
            );
        }
    }

    private void info(String message) {
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(
                    Component.literal(message).withStyle(ChatFormatting.GREEN)
            );
        }
    }

    void renderCreatorPreview(GuiGraphicsExtractor graphics, String caption) {
        // The panel centre is capped at width - 105 so it stays on screen, and handlePreviewClick
        // repeats these bounds for its hit test.
        int x = Math.min(width - 105, width / 2 + 145);
        int scale = 58;
        int y = Math.max(150, height / 2 + 45);
        graphics.fill(
                x - scale - 4,
                43,
                x + scale + 4,
                y + 17,
                0x55000000
        );
        graphics.centeredText(font, caption, x, 49, 0xFFDDDDDD);
        // The model is drawn only while a composed image exists and a player is present.
        if (composedPreview != null && minecraft.player != null) {
            WardrobePreviewRenderer.render(graphics, x, y, scale, previewYaw);
            graphics.centeredText(font, "Drag to rotate", x, y + 5, 0xFFAAAAAA);
        }
    }

    boolean handlePreviewClick(double x, double y, int button) {
        int centerX = Math.min(width - 105, width / 2 + 145);
        int top = 43;
        // The half-width of 62 is the render scale of 58 plus the 4-pixel margin of the panel
        // fill, so clicks match the drawn box.
        int right = centerX + 62;
        int bottom = Math.max(150, height / 2 + 45) + 17;
        // Only a left click inside the panel starts a drag, and only while there is a preview to
        // rotate.
        if (button == 0 && composedPreview != null
                && x >= centerX - 62 && x <= right
                && y >= top && y <= bottom) {
            draggingPreview = true;
            lastMouseX = x;
            return true;
        }
        return false;
    }

    boolean handlePreviewDrag(double x, int button) {
        if (draggingPreview && button == 0) {
            // Yaw grows by twice the horizontal mouse movement; for example, dragging 10 pixels
            // right adds 20.
            previewYaw += (float) (x - lastMouseX) * 2f;
            lastMouseX = x;
            return true;
        }
        return false;
    }

    void stopPreviewDrag() {
        draggingPreview = false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics,
                                   int mouseX,
                                   int mouseY,
                                   float partialTick) {
        graphics.centeredText(font, title, width / 2, 17, 0xFFFFFFFF);
        renderCreatorPreview(graphics, slim ? "Slim preview" : "Wide preview");
        // The preview is drawn before super, so the widgets are drawn on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(
            double mouseX,
            double mouseY,
            double horizontalAmount,
            double verticalAmount
    ) {
        int left = Math.max(12, width / 2 - 250);
        // Only wheel movement over the 240-pixel layer column scrolls the list. Elsewhere, or when
        // the list is already at an end, the event goes to super.
        if (mouseX >= left && mouseX <= left + 240) {
            int rows = Math.max(3, Math.min(7, (height - 165) / 25));
            int maxScroll = Math.max(0, layers.size() - rows);
            int before = scroll;
            // Each wheel event moves exactly one row whatever its size, and scrolling down
            // (negative amount) moves further down the list.
            scroll = Math.max(0, Math.min(maxScroll, scroll + (verticalAmount < 0 ? 1 : -1)));
            if (before != scroll) {
                rebuild();
                return true;
            }
        }
        return super.mouseScrolled(
                mouseX,
                mouseY,
                horizontalAmount,
                verticalAmount
        );
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // A click on the preview starts a drag and does not reach the widgets underneath.
        return handlePreviewClick(click.x(), click.y(), click.button())
                || super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(
            MouseButtonEvent click,
            double deltaX,
            double deltaY
    ) {
        if (handlePreviewDrag(click.x(), click.button())) {
            return true;
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Any button release ends a drag, so it cannot stay stuck after leaving the panel.
        stopPreviewDrag();
        return super.mouseReleased(click);
    }

    private void closeToParent() {
        // The shared preview is cleared before the parent screen opens, so the parent never shows
        // the composer's image.
        ClientSkinManager.clearComposerPreview();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    @Override
    public void removed() {
        // The flag is used up by a single removal, so returning from the child and closing later
        // clears the preview as usual.
        if (openingChild) {
            openingChild = false;
        } else {
            ClientSkinManager.clearComposerPreview();
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the mixer is open.
        return false;
    }

    /**
     * One row in the mixer. selectedName is the label shown on its button, bytes holds the chosen
     * PNG or null, and a new layer starts visible.
     */
    static final class MixLayer {
        String name;
        String folder;
        String selectedName;
        byte[] bytes;
        boolean visible = true;

        MixLayer(String name, String folder) {
            this.name = name;
            this.folder = folder;
        }
    }
}
