/*
 * Client-side wardrobe screen that lists the player's own outfits from ClientSkinManager and sends
 * server packets to select, rename, delete, favorite, categorize, condition and upload skins. The
 * list is filtered by a view and a search text, sorted by one of three modes and shown seven
 * entries per page. Each change of search, view, sort, page, selection or slim toggle ends in
 * rebuild, which clears and recreates every widget from the current fields, so labels and box
 * contents match the state at that moment. Uploads pick a PNG through a native dialog on a
 * background thread, then return to the client thread to check the header and send. Rendering
 * draws a preview of the chosen entry, and the mouse press, drag and release handlers turn that
 * preview.
 */
package com.raldenia.wardrobe.client.skins;

import com.raldenia.wardrobe.data.WardrobeData;
import com.raldenia.wardrobe.network.WardrobeNetwork;
import com.raldenia.wardrobe.network.WardrobePackets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class WardrobeScreen extends WardrobeBaseScreen {
    /**
     * Static, so it outlives each screen instance: a new screen starts uploadSlim from it, and
     * both the slim toggle and chooseFile write it back.
     */
    private static boolean rememberedSlim;

    /**
     * The Sort button steps through these by ordinal, so the declaration order sets the cycle
     * FAVORITES, RECENT, NAME, then FAVORITES again.
     */
    private enum SortMode { FAVORITES, RECENT, NAME }
    /**
     * page is zero-based. selectedId is the entry chosen in this screen, with an empty string
     * meaning none, and is kept apart from ClientSkinManager.selected(), the active skin.
     */
    private int page; private String selectedId = "";
    private EditBox nameBox, searchBox, categoryBox;
    private boolean uploadSlim = rememberedSlim; private float previewYaw; private boolean draggingPreview; private double lastMouseX;
    /**
     * view is "ALL", "FAVORITES", "UNCATEGORIZED" or the name of a user category.
     */
    private String search = ""; private String view = "ALL"; private SortMode sort = SortMode.FAVORITES;

    public WardrobeScreen() { super(Component.literal("Wardrobe")); }
    /**
     * Clears any leftover composer preview before the widgets are built for the current width and
     * height.
     */
    @Override protected void init() { ClientSkinManager.clearComposerPreview(); rebuild(); }
    /**
     * minecraft is still null before the screen is initialized, so an early call does nothing.
     * Otherwise rebuild is queued onto the client thread.
     */
    public void refresh() { if (minecraft != null) minecraft.execute(this::rebuild); }

    /**
     * Keeps the library entries that pass the view test and whose lowercased name contains the
     * trimmed, lowercased search text; a blank search lets every view match through. For example,
     * a search of " Red" keeps "Dark RED Coat". The result is a new list sorted by the current
     * mode.
     */
    private List<WardrobePackets.Entry> visibleEntries() {
        var needle = search.trim().toLowerCase(Locale.ROOT);
        ArrayList<WardrobePackets.Entry> result = new ArrayList<>();
        for (var entry : ClientSkinManager.ownLibrary()) {
            boolean viewMatch = switch (view) {
                case "ALL" -> true;
                case "FAVORITES" -> entry.favorite();
                // A null category and a blank one both count as uncategorized.
                case "UNCATEGORIZED" -> entry.category() == null || entry.category().isBlank();
                default -> Objects.equals(view, entry.category());
            };
            if (viewMatch && (needle.isBlank() || entry.name().toLowerCase(Locale.ROOT).contains(needle))) result.add(entry);
        }
        Comparator<WardrobePackets.Entry> order = switch (sort) {
            // Boolean's natural order puts false first, so reversing it puts favorites first; ties
            // go newest first by updatedAt. Two favorites stamped 5 and 9 come out as 9, then 5,
            // and every non-favorite follows them.
            case FAVORITES -> Comparator.comparing(WardrobePackets.Entry::favorite).reversed()
                    .thenComparing(Comparator.comparingLong(WardrobePackets.Entry::updatedAt).reversed());
            case RECENT -> Comparator.comparingLong(WardrobePackets.Entry::updatedAt).reversed();
            // Names compare without regard to case, so "apple" sorts before "Banana".
            case NAME -> Comparator.comparing(WardrobePackets.Entry::name, String.CASE_INSENSITIVE_ORDER);
        };
        result.sort(order);
        return result;
    }

    /**
     * Rebuilds the whole screen from the fields. The main list and its actions sit in a column at
     * left, and the editing, category, sort and paging controls sit 270 pixels to its right.
     */
    private void rebuild() {
        clearWidgets();
        // A view that names a category no longer in ClientSkinManager.categories() falls back to
        // ALL.
        if (!view.equals("ALL") && !view.equals("FAVORITES") && !view.equals("UNCATEGORIZED") && !ClientSkinManager.categories().contains(view)) view = "ALL";
        var entries = visibleEntries();
        int perPage = 7; int start = page * perPage;
        // Moves back one page when the current page now starts past the end. With 14 entries on
        // page 2, start is 14, so page drops to 1 and start becomes 7.
        if (start >= entries.size() && page > 0) { page--; start = page * perPage; }
        // Centers a layout about 420 pixels wide, but never lets the left edge come closer than 18
        // pixels to the screen edge.
        int left = Math.max(18, width / 2 - 210);
        int buttonY = 66;
        searchBox = new EditBox(font, left, 42, 105, 20, Component.literal("Search"));
        searchBox.setHint(Component.literal("Search outfits...")); searchBox.setValue(search);
        // The responder is attached after setValue, so putting back the saved text does not feed
        // into it. Each keystroke then resets the page to 0 and rebuilds the screen.
        searchBox.setResponder(value -> { search = value; page = 0; rebuild(); }); addRenderableWidget(searchBox);
        addRenderableWidget(Button.builder(Component.literal("View: " + viewLabel()), b -> { cycleView(); page = 0; rebuild(); }).bounds(left + 110, 42, 90, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Backup"), b -> minecraft.gui.setScreen(new WardrobeBackupScreen(this))).bounds(left + 205, 42, 50, 20).build());
        // One 250-pixel row per entry on the current page, spaced 23 pixels apart starting at y =
        // 66.
        for (int i = start; i < Math.min(entries.size(), start + perPage); i++) {
            WardrobePackets.Entry entry = entries.get(i);
            boolean active = entry.id().equals(ClientSkinManager.selected());
            boolean chosen = entry.id().equals(selectedId);
            // ★ marks a favorite, ● marks the skin that is active now, and > marks the entry
            // chosen in this screen.
            String mark = (entry.favorite() ? "★ " : "") + (active ? "● " : "") + (chosen ? "> " : "");
            addRenderableWidget(Button.builder(Component.literal(mark + entry.name() + " [" + (entry.slim() ? "Slim" : "Wide") + "]"), b -> {
                selectedId = entry.id(); previewYaw = 0.0F;
                // A row click both chooses the entry here and sends Select for it, and resets the
                // preview turn to face forward.
                WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Select(entry.id())); rebuild();
            }).bounds(left, buttonY, 250, 20).build());
            buttonY += 23;
        }
        int actionY = height - 78;
        nameBox = new EditBox(font, left, actionY, 155, 20, Component.literal("Skin name"));
        // The name box is prefilled with the chosen entry's name, so Rename sends that name unless
        // the user edits it.
        WardrobePackets.Entry selected = findSelected(); if (selected != null) nameBox.setValue(selected.name()); addRenderableWidget(nameBox);
        addRenderableWidget(Button.builder(Component.literal("Upload PNG"), b -> chooseFile()).bounds(left, height - 52, 80, 20).build());
        addRenderableWidget(Button.builder(Component.literal(uploadSlim ? "Slim" : "Wide"), b -> { uploadSlim = !uploadSlim; rememberedSlim = uploadSlim; rebuild(); }).bounds(left, height - 27, 55, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Layer Mixer"), b -> minecraft.gui.setScreen(new SkinComposerScreen(this, uploadSlim))).bounds(left + 85, height - 27, 75, 20).build());
        // Resends Select for the chosen entry; with nothing chosen the click does nothing.
        addRenderableWidget(Button.builder(Component.literal("Use"), b -> { if (!selectedId.isBlank()) WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Select(selectedId)); }).bounds(left + 85, height - 52, 45, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Rename"), b -> { if (!selectedId.isBlank()) WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Rename(selectedId, nameBox.getValue())); }).bounds(left + 135, height - 52, 60, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Delete"), b -> {
            // The local choice is cleared at once, so later actions cannot target the id just
            // deleted.
            if (!selectedId.isBlank()) { WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Delete(selectedId)); selectedId = ""; }
        }).bounds(left + 200, height - 52, 55, 20).build());

        int rightX = left + 270;
        addRenderableWidget(Button.builder(Component.literal("Edit Skin"), b -> { WardrobePackets.Entry e=findSelected(); if(e!=null) minecraft.gui.setScreen(SkinEditorScreen.fromEntry(this,e)); }).bounds(rightX, height - 126, 90, 20).build());
        addRenderableWidget(Button.builder(Component.literal(selected != null && selected.favorite() ? "★ Favorite" : "☆ Favorite"), b -> { if(!selectedId.isBlank()) WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Favorite(selectedId)); }).bounds(rightX + 95, height - 126, 90, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Skin Creator"), b -> minecraft.gui.setScreen(SkinEditorScreen.blank(this,uploadSlim))).bounds(rightX, height - 102, 185, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Condition: " + conditionLabel(selected)), b -> cycleCondition()).bounds(rightX, height - 78, 185, 20).build());
        categoryBox = new EditBox(font, rightX, height - 52, 105, 20, Component.literal("Category")); categoryBox.setHint(Component.literal("Category name"));
        if (selected != null && selected.category() != null && !selected.category().isBlank()) categoryBox.setValue(selected.category());
        addRenderableWidget(categoryBox);
        // Adds the trimmed text of the category box as a category; blank text sends nothing.
        addRenderableWidget(Button.builder(Component.literal("+"), b -> { var value = categoryBox.getValue().trim(); if(!value.isBlank()) WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.AddCategory(value)); }).bounds(rightX + 110, height - 52, 35, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Move"), b -> moveSelectedToCategory()).bounds(rightX + 150, height - 52, 45, 20).build());
        // Moves to the next sort mode, wrapping after the last, and goes back to the first page.
        addRenderableWidget(Button.builder(Component.literal("Sort: " + sortLabel()), b -> { sort = SortMode.values()[(sort.ordinal()+1)%SortMode.values().length]; page=0; rebuild(); }).bounds(rightX, height - 27, 80, 20).build());
        addRenderableWidget(Button.builder(Component.literal("<"), b -> { if(page>0){page--;rebuild();} }).bounds(rightX + 85, height - 27, 25, 20).build());
        // Turns the page only while the next page would start inside the list: with 14 entries on
        // page 1, (1+1)*7 = 14 is not below 14, so the click is ignored.
        addRenderableWidget(Button.builder(Component.literal(">"), b -> { if((page+1)*perPage<entries.size()){page++;rebuild();} }).bounds(rightX + 115, height - 27, 25, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(rightX + 145, height - 27, 50, 20).build());
        // Shown only while the view is a real category. The button deletes that category and sets
        // the view back to ALL.
        if (ClientSkinManager.categories().contains(view)) addRenderableWidget(Button.builder(Component.literal("Delete Category"), b -> { WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.DeleteCategory(view)); view = "ALL"; page = 0; }).bounds(left + 160, actionY, 95, 20).build());
    }
    private String viewLabel() { return switch(view){case "ALL"->"All";case "FAVORITES"->"Favorites";case "UNCATEGORIZED"->"Uncategorized";default->view;}; }
    private String sortLabel() { return switch(sort){case FAVORITES->"Fav";case RECENT->"Recent";case NAME->"Name";}; }
    /**
     * The three fixed views come first, then the categories. A view not in the list has index -1,
     * so (-1+1) % size gives 0 and the cycle restarts at ALL.
     */
    private void cycleView() { var values=new ArrayList<String>(List.of("ALL","FAVORITES","UNCATEGORIZED")); values.addAll(ClientSkinManager.categories()); view=values.get((values.indexOf(view)+1)%values.size()); }
    /**
     * Blank text clears the chosen entry's category. Otherwise the text must match an existing
     * category, ignoring case, and the stored spelling is sent, so "work" moves the entry into
     * "Work"; with no match the player gets an error instead.
     */
    private void moveSelectedToCategory() { if(selectedId.isBlank()) return; var value=categoryBox.getValue().trim(); if(value.isBlank()) WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.SetCategory(selectedId,"")); else { for(var category:ClientSkinManager.categories()) if(category.equalsIgnoreCase(value)) { WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.SetCategory(selectedId,category)); return; } showError("Create that category with + before moving an outfit into it."); } }
    /**
     * A null condition or any value not listed shows as "None".
     */
    private String conditionLabel(WardrobePackets.Entry entry) { if(entry==null||entry.condition()==null) return "None"; return switch(entry.condition()){case "DAY"->"Day";case "NIGHT"->"Night";case "HEALTH_BELOW_50"->"Health <50%";case "HEALTH_BELOW_25"->"Health <25%";default->"None";}; }
    /**
     * Steps NONE, DAY, NIGHT, HEALTH_BELOW_50, HEALTH_BELOW_25, then back to NONE, treating a null
     * condition as NONE, and sends the next value for the chosen entry.
     */
    private void cycleCondition() { var entry=findSelected(); if(entry==null) return; String next=switch(entry.condition() == null ? "NONE" : entry.condition()){case "NONE"->"DAY";case "DAY"->"NIGHT";case "NIGHT"->"HEALTH_BELOW_50";case "HEALTH_BELOW_50"->"HEALTH_BELOW_25";default->"NONE";}; WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Condition(entry.id(),next)); }

    /**
     * Linear search of the own library. Returns null when nothing is chosen or the chosen id has
     * left the library.
     */
    private WardrobePackets.Entry findSelected() {
        for (var entry : ClientSkinManager.ownLibrary()) if (entry.id().equals(selectedId)) return entry;
        return null;
    }

    /**
     * The slim choice is copied before the thread starts, so toggling while the dialog is open
     * does not change this upload. The dialog blocks until the user answers, so it runs on its own
     * thread, leaving the client thread free.
     */
    private void chooseFile() {
        boolean slim = uploadSlim;
        rememberedSlim = slim;
        new Thread(() -> {
            try {
                String selectedPath;
                // The filter pattern lives on the LWJGL memory stack and is released when this
                // block ends, once the dialog has returned.
                try (var stack = MemoryStack.stackPush()) {
                    PointerBuffer filter = stack.mallocPointer(1);
                    // flip resets the buffer position to 0, so the dialog reads the single
                    // pattern.
                    filter.put(stack.UTF8("*.png")).flip();
                    selectedPath = TinyFileDialogs.tinyfd_openFileDialog("Select Minecraft skin PNG", "", filter, "PNG skin files", false);
                }
                // A null or blank path means the dialog was cancelled, and nothing is sent.
                if (selectedPath == null || selectedPath.isBlank()) return;
                Path filePath = Path.of(selectedPath);
                byte[] data = Files.readAllBytes(filePath);
                // Only a trailing .png is stripped, in any case, so "Steve.PNG" becomes "Steve"
                // and "a.png.bak" stays as it is. The name is cut to the 48 characters Upload
                // writes.
                String base = filePath.getFileName().toString().replaceFirst("(?i)\\.png$", "");
                String name = base.substring(0, Math.min(48, base.length()));
                // The size and header checks, the connection check and the send all run back on
                // the client thread.
                minecraft.execute(() -> {
                    if (!isValidSkinPng(data)) {
                        showError("Skin must be a valid 64x64 or legacy 64x32 PNG under 128 KB.");
                        return;
                    }
                    // Uploads are refused when the client has no connection or the remote side
                    // lacks the wardrobe channel.
                    if (minecraft.getConnection() == null || !WardrobeNetwork.CHANNEL.isRemotePresent(minecraft.getConnection().getConnection())) {
                        showError("The server does not have a compatible Juniper's Wardrobe mod.");
                        return;
                    }
                    // Each upload gets a fresh random UUID string as its id.
                    WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Upload(UUID.randomUUID().toString(), name, slim, data));
                });
            } catch (Throwable ignored) {
                if (minecraft != null) minecraft.execute(() -> showError("Could not open or read that PNG file."));
            }
        }, "Juniper-Skin-Chooser").start();
    }

    /**
     * Checks only the size and the PNG header. The length must be at least 24 so that bytes 16 to
     * 23 exist, and at most WardrobeData.MAX_SKIN_BYTES. The width must be 64 and the height 64 or
     * 32, so 64x32 passes and 64x128 fails.
     */
    static boolean isValidSkinPng(byte[] data) {
        if (data == null || data.length < 24 || data.length > WardrobeData.MAX_SKIN_BYTES) return false;
        // PNG signature, then the IHDR width and height as big-endian ints at bytes 16-23
        if ((data[0] & 0xFF) != 0x89 || data[1] != 0x50 || data[2] != 0x4E || data[3] != 0x47) return false;
        // Masking each byte with 0xFF stops sign extension before shifting, so 00 00 00 40 gives
        // 64.
        int width = ((data[16] & 0xFF) << 24) | ((data[17] & 0xFF) << 16) | ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
        int height = ((data[20] & 0xFF) << 24) | ((data[21] & 0xFF) << 16) | ((data[22] & 0xFF) << 8) | (data[23] & 0xFF);
        return width == 64 && (height == 64 || height == 32);
    }

    /**
     * Errors go to the player's chat in red; when there is no player, the message is dropped.
     */
    private void showError(String message) { if (minecraft != null && minecraft.player != null) minecraft.player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED)); }

    /**
     * Draws the title, then a shaded panel with the chosen entry turned to previewYaw and its name
     * underneath.
     */
    @Override public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        graphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
        var selected = findSelected();
        if (selected != null && minecraft.player != null) {
            // The preview center stays at least 100 pixels from the right edge, and its bottom
            // stays at y = 135 or lower on screen.
            int previewX = Math.min(width - 100, width / 2 + 145), previewBottom = Math.max(135, height / 2 + 30), scale = 58;
            graphics.fill(previewX - scale, 43, previewX + scale, previewBottom + 15, 0x55000000);
            ClientSkinManager.beginPreview(selected.id());
            // endPreview sits in finally, so the preview state begun for this entry is always
            // ended, even if rendering throws.
            try { WardrobePreviewRenderer.render(graphics, previewX, previewBottom, scale, previewYaw); } finally { ClientSkinManager.endPreview(); }
            graphics.centeredText(font, selected.name(), previewX, previewBottom + 5, 0xFFFFFFFF);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        double mouseX = event.x(), mouseY = event.y(); int button = event.button();
        int previewX = Math.min(width - 100, width / 2 + 145), previewTop = 43, previewBottom = Math.max(150, height / 2 + 45), scale = 58;
        // The widgets take the click first. A drag starts only on a left click inside the preview
        // box that no widget took, and only while an entry is selected.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (button == 0 && findSelected() != null && mouseX >= previewX - scale && mouseX <= previewX + scale && mouseY >= previewTop && mouseY <= previewBottom) {
            draggingPreview = true; lastMouseX = mouseX; return true;
        }
        return false;
    }

    @Override public boolean mouseDragged(final MouseButtonEvent event, final double horizontal, final double vertical) {
        double mouseX = event.x(); int button = event.button();
        // Each pixel of horizontal drag turns the preview 2 degrees, so moving 10 pixels right
        // adds 20 to the yaw.
        if (draggingPreview && button == 0) { previewYaw += (float) (mouseX - lastMouseX) * 2.0F; lastMouseX = mouseX; return true; }
        return super.mouseDragged(event, horizontal, vertical);
    }

    /**
     * Any button release ends the drag before the release is passed on.
     */
    @Override public boolean mouseReleased(final MouseButtonEvent event) { draggingPreview = false; return super.mouseReleased(event); }
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
