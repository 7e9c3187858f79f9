/*
 * Lets the player browse, pick, upload and clear the saved PNG parts for one layer of the skin
 * composer, while the composer's live preview is drawn and driven on this screen. init loads the
 * layer folder's .png files into parts, and rebuild then lays out one page of seven part buttons
 * plus the upload, clear, paging and done controls. Picking a part reads and validates its bytes
 * before passing them to the composer. Upload runs the native file dialog on a background thread
 * and hands the result back through minecraft.execute, so the list, widgets and composer only
 * change on the client thread.
 */
package com.raldenia.wardrobe.client.skins;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

final class SkinPartBrowserScreen extends WardrobeBaseScreen {
    private final SkinComposerScreen composer;
    private final int layer;
    private final List<Path> parts = new ArrayList<>();
    /**
     * Zero-based page index into parts; the first entry shown is page * 7.
     */
    private int page;

    SkinPartBrowserScreen(SkinComposerScreen composer, int layer) {
        super(Component.literal(composer.layerName(layer)));
        this.composer = composer;
        this.layer = layer;
    }

    @Override
    protected void init() {
        // parts must be filled before rebuild, because rebuild creates one button per loaded
        // entry.
        loadParts();
        rebuild();
        composer.refreshPreview();
    }

    /**
     * Refills parts from the layer folder and creates the folder if it is missing. Exceptions are
     * swallowed, so the list can end up empty or hold only the entries added before the failure.
     */
    private void loadParts() {
        parts.clear();
        try {
            var folder = composer.layerFolder(layer);
            Files.createDirectories(folder);
            try (var stream = Files.list(folder)) {
                // Keeps regular files whose names end in .png in any case, ordered by lowercased
                // name, so "B.png" sorts after "a.png".
                stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .forEach(parts::add);
            }
        } catch (Exception ignored) {
        }
    }

    private void rebuild() {
        clearWidgets();
        int left = Math.max(20, width / 2 - 220);
        int top = 50;
        int perPage = 7;
        int start = page * perPage;

        // This steps back one page when the list has shrunk past the current page. For example, 7
        // parts on page 1 gives start 7 >= 7, so page drops to 0.
        if (start >= parts.size() && page > 0) {
            page--;
            start = page * perPage;
        }

        int y = top;
        for (int i = start; i < Math.min(parts.size(), start + perPage); i++) {
            Path path = parts.get(i);
            // The label is the file name with a trailing .png removed, ignoring case.
            addRenderableWidget(Button.builder(
                    Component.literal(path.getFileName().toString().replaceFirst("(?i)\\.png$", "")),
                    button -> select(path)
            ).bounds(left, y, 215, 20).build());
            y += 23;
        }

        addRenderableWidget(Button.builder(
                Component.literal("Upload " + composer.layerName(layer)),
                button -> upload()
        ).bounds(left, height - 52, 150, 20).build());

        // Null name and null bytes tell the composer to empty this layer.
        addRenderableWidget(Button.builder(
                Component.literal("Clear Layer"),
                button -> composer.selectLayer(layer, null, null)
        ).bounds(left + 155, height - 52, 75, 20).build());

        addRenderableWidget(Button.builder(
                Component.literal("<"),
                button -> {
                    if (page > 0) {
                        page--;
                        rebuild();
                    }
                }
        ).bounds(left, height - 27, 30, 20).build());

        addRenderableWidget(Button.builder(
                Component.literal(">"),
                button -> {
                    // The next page is only opened if it would hold at least one entry. With 14
                    // parts on page 1, 2 * 7 = 14 is not less than 14, so the page stays.
                    if ((page + 1) * perPage < parts.size()) {
                        page++;
                        rebuild();
                    }
                }
        ).bounds(left + 35, height - 27, 30, 20).build());

        addRenderableWidget(Button.builder(
                Component.literal("Done"),
                button -> minecraft.gui.setScreen(composer)
        ).bounds(left + 155, height - 27, 75, 20).build());
    }

    /**
     * A read error and a failed validation give the same message, and the composer is left
     * unchanged.
     */
    private void select(Path path) {
        try {
            byte[] bytes = Files.readAllBytes(path);
            SkinComposerScreen.validateLayer(bytes);
            composer.selectLayer(layer, path.getFileName().toString().replaceFirst("(?i)\\.png$", ""), bytes);
        } catch (Exception ex) {
            showError("That saved base is not a valid 64x64 PNG.");
        }
    }

    private void upload() {
        // The dialog blocks, so it runs off the client thread; every widget and composer change is
        // posted back afterwards.
        new Thread(() -> {
            try {
                var folder = composer.layerFolder(layer);
                Files.createDirectories(folder);
                String selected;
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    // The one-entry "*.png" filter list is allocated on the LWJGL stack and is
                    // only valid inside this block, so the dialog must be called here.
                    PointerBuffer filters = stack.mallocPointer(1);
                    filters.put(stack.UTF8("*.png"));
                    filters.flip();
                    selected = TinyFileDialogs.tinyfd_openFileDialog(
                            "Upload " + composer.layerName(layer),
                            folder.toAbsolutePath().toString(),
                            filters,
                            "PNG files",
                            false
                    );
                }
                // A null or blank result means the dialog was cancelled, and nothing changes.
                if (selected == null || selected.isBlank()) {
                    return;
                }
                Path source = Path.of(selected);
                byte[] bytes = Files.readAllBytes(source);
                // Validation happens before the copy, so a rejected file is never placed in the
                // layer folder.
                SkinComposerScreen.validateLayer(bytes);
                Path target = uniqueTarget(folder, source.getFileName().toString());
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                // The list is reloaded so the new file shows up, and then it is selected with the
                // bytes that were already validated.
                minecraft.execute(() -> {
                    loadParts();
                    composer.selectLayer(layer, target.getFileName().toString().replaceFirst("(?i)\\.png$", ""), bytes);
                    rebuild();
                });
            } catch (Throwable ex) {
                if (minecraft != null) {
                    minecraft.execute(() -> showError("Each creator base must be a valid 64x64 PNG."));
                }
            }
        }, "Raldenia-Skin-Part-Upload").start();
    }

    /**
     * Returns folder/fileName if that name is free. Otherwise it tries "name 2.png", "name 3.png"
     * and so on until a name is free; for example, a taken "hair.PNG" becomes "hair 2.png".
     */
    private static Path uniqueTarget(Path folder, String fileName) {
        Path target = folder.resolve(fileName);
        if (!Files.exists(target)) {
            return target;
        }
        String name = fileName.replaceFirst("(?i)\\.png$", "");
        for (int index = 2; ; index++) {
            target = folder.resolve(name + " " + index + ".png");
            if (!Files.exists(target)) {
                return target;
            }
        }
    }

    /**
     * Errors only appear as a red chat message to the local player; nothing is shown if there is
     * no player.
     */
    private void showError(String message) {
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The title lines and the preview are drawn before super, so the widgets render on top of
        // them.
        graphics.centeredText(font, title, width / 2, 17, 0xFFFFFFFF);
        graphics.centeredText(font, "Click saved bases to test them live, or upload another.", width / 2, 30, 0xFFAAAAAA);
        composer.renderCreatorPreview(graphics, composer.layerName(layer));
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        // The preview gets the first chance at each click; when it consumes the click, the buttons
        // never see it.
        if (composer.handlePreviewClick(click.x(), click.y(), click.button())) {
            return true;
        }
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        if (composer.handlePreviewDrag(click.x(), click.button())) {
            return true;
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Every release ends a preview drag, even when the release lands over a button.
        composer.stopPreviewDrag();
        return super.mouseReleased(click);
    }

    /**
     * Escape goes back to the composer instead of leaving the GUI.
     */
    @Override
    public void onClose() {
        minecraft.gui.setScreen(composer);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
