/*
 * Drives the wardrobe screen the way Steve would. Tests seed outfits straight into the server's
 * WardrobeData, open the screen with /wardrobe, click rows and buttons, then check both the stored
 * data and what the client shows. Rows are found by labels that end in a model tag and can carry
 * marks such as ★, ● and > before the name. Actions go through the server, so the helpers tick
 * twice after each click for the answer to arrive, and uploads through the file chooser are polled
 * with await. Skin checks read one pixel of the client texture, which is why every test outfit is
 * a single colour.
 */
package com.raldenia.wardrobe.client.skins;

import static org.junit.jupiter.api.Assertions.*;

import com.raldenia.wardrobe.GameTest;
import com.raldenia.wardrobe.api.WardrobeApi;
import com.raldenia.wardrobe.api.WardrobeApiEvents;
import com.raldenia.wardrobe.data.WardrobeData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.LocalGame;

/** Jobs 3-10 from the wardrobe screen that Steve opens with /wardrobe. */
class WardrobeScreenTest extends GameTest {
    private UUID steve() {
        return game.player("Steve").getUUID();
    }

    private WardrobeData data() {
        return WardrobeData.get(game.server());
    }

    /** An outfit already in Steve's library (the start of the jobs that use one). */
    private String outfit(String name, long updatedAt, int argb) {
        // The empty id lets the store assign one, which is returned. updatedAt orders outfits by
        // time, so a larger value lists higher in the default view, as the browse test shows.
        return data().importSkin(steve(), "", name, false, png(64, 64, argb), updatedAt, false, WardrobeData.Condition.NONE, "", false).id();
    }

    private void open() {
        // The command goes through the server before the client opens the screen, hence the ticks
        // before the type check.
        game.type("Steve", "/wardrobe");
        game.tick(2);
        assertInstanceOf(WardrobeScreen.class, game.screen());
    }

    /** The labels of the outfit rows the screen lists, top to bottom. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (AbstractWidget widget : game.screen().children()) {
            // Only labels ending in a model tag count, which leaves buttons and edit boxes out.
            String label = widget.getMessage().getString();
            if (label.endsWith("[Wide]") || label.endsWith("[Slim]")) rows.add(label);
        }
        return rows;
    }

    /** Clicks the row of the outfit with that name, then lets the server answer. */
    private void clickRow(String name) {
        for (AbstractWidget widget : game.screen().children()) {
            String label = widget.getMessage().getString();
            // Matching " name [Wide]" or the bare label allows marks in front of the name, yet
            // keeps "Red" from matching "Red Coat". Only wide rows can be clicked this way. The
            // click lands 5 px inside the row's top-left corner.
            if (label.endsWith(" " + name + " [Wide]") || label.equals(name + " [Wide]")) {
                int x = widget.getX() + 5, y = widget.getY() + 5;
                game.mouse(x, y, 0);
                game.release(x, y);
                game.tick(2);
                return;
            }
        }
        // The failure message lists the rows that were there, to show what the screen offered
        // instead.
        fail("No row for " + name + " in " + rows());
    }

    /** Empties the edit box with that label and types the text into it. */
    private void retype(String label, String text) {
        game.typeInto(label, "");
        // Thirty-two backspaces clear existing text of up to that many characters before the new
        // text goes in.
        for (int i = 0; i < 32; i++) game.key(GLFW.GLFW_KEY_BACKSPACE, 0);
        game.typeInto(label, text);
    }

    private void click(String label) {
        game.click(label);
        game.tick(2);
    }

    /** Ticks until the condition holds (the file chooser runs on its own thread). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus one tick, so roughly five seconds of sleeping
        // before the assert reports a timeout. The last two ticks let the resulting client update
        // land.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            game.tick(1);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
        game.tick(2);
    }

    private Path file(String name, byte[] bytes) throws Exception {
        // The file name matters, since an upload takes the outfit name from it.
        Path path = dir.resolve(name);
        Files.write(path, bytes);
        return path;
    }

    /** The top-left pixel of the skin the client shows for Steve. */
    private int steveSkinPixel() {
        Identifier texture = ClientSkinManager.texture(steve());
        // A null texture means the client holds no skin for Steve; the pixel at (0, 0) is enough
        // because every test skin is one colour.
        assertNotNull(texture, "no skin for Steve on the client");
        return ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(texture)).getPixels().getPixel(0, 0);
    }

    private List<String> clientMessages() {
        return Minecraft.getInstance().player.messages.stream().map(m -> m.getString()).toList();
    }

    // Job 3
    @Test
    void uploadPngStoresSelectsAndBroadcastsTheOutfit() throws Exception {
        open();
        // A name over the 48 characters an upload carries is cut to them.
        LocalGame.answerNextDialog(file("Red Coat with a hood, two deep pockets and a golden belt.png", png(64, 64, 0xFFCC0000)));
        game.click("Upload PNG");
        // Polls until the server has stored the upload, since the chooser answers on its own
        // thread.
        await(() -> !data().getSkins(steve()).isEmpty());
        WardrobeData.SkinRecord stored = data().getSkins(steve()).iterator().next();
        assertEquals("Red Coat with a hood, two deep pockets and a gol", stored.name());
        assertEquals(stored.id(), data().selected(steve()));
        // The upload is also selected, so its row carries the ● mark and the client skin turns the
        // uploaded red.
        assertEquals(List.of("● Red Coat with a hood, two deep pockets and a gol [Wide]"), rows());
        assertEquals(0xFFCC0000, steveSkinPixel());
    }

    @Test
    void uploadRefusesAFileThatIsNoSkinPng() throws Exception {
        open();
        // A 32x32 image fails the size check.
        LocalGame.answerNextDialog(file("small.png", png(32, 32, 0xFF00FF00)));
        game.click("Upload PNG");
        await(() -> !clientMessages().isEmpty());
        MutableComponent message = (MutableComponent) Minecraft.getInstance().player.messages.get(0);
        assertTrue(message.getString().startsWith("Skin must be a valid 64x64"));
        assertEquals(ChatFormatting.RED, message.getStyle().formatting());
        // The extra ticks give a stored skin time to arrive, so the empty library isn't just a
        // slow answer.
        game.tick(4);
        assertTrue(data().getSkins(steve()).isEmpty());
    }

    // Job 4
    @Test
    void clickingARowWearsTheOutfitForEveryone() {
        String red = outfit("Red", 1, 0xFFCC0000);
        // Blue's later updatedAt lists it above Red.
        String blue = outfit("Blue", 2, 0xFF0000CC);
        List<String> told = new ArrayList<>();
        // The previous outfit prints as "null" when nothing was worn before. The listener is
        // registered only around the click, so the applyOutfit call later is not recorded.
        WardrobeApiEvents.EffectiveOutfitChanged listener = (player, previous, current) -> told.add(previous + " -> " + current.name());
        WardrobeApiEvents.register(listener);
        try {
            open();
            clickRow("Red");
        } finally {
            WardrobeApiEvents.unregister(listener);
        }
        assertEquals(red, data().selected(steve()));
        // The click marks Red with "● >" while the order stays by time.
        assertEquals(List.of("Blue [Wide]", "● > Red [Wide]"), rows());
        assertEquals(0xFFCC0000, steveSkinPixel());
        assertEquals(List.of("null -> Red"), told);
        // "Use" wears the outfit chosen in the list again after something else put another on.
        WardrobeApi.applyOutfit(game.player("Steve"), blue);
        game.tick(2);
        click("Use");
        assertEquals(red, data().selected(steve()));
        assertEquals(0xFFCC0000, steveSkinPixel());
    }

    // Job 5
    @Test
    void renameChangesTheOutfitsName() {
        String red = outfit("Red", 1, 0xFFCC0000);
        open();
        clickRow("Red");
        // The name box already holds the selected outfit's name, so typing " Coat" appends to it,
        // giving "Red Coat".
        game.typeInto("Skin name", " Coat");
        click("Rename");
        assertEquals("Red Coat", data().getSkin(steve(), red).name());
        assertEquals(List.of("● > Red Coat [Wide]"), rows());
    }

    // Job 6
    @Test
    void deleteRemovesTheOutfit() {
        outfit("Red", 1, 0xFFCC0000);
        String blue = outfit("Blue", 2, 0xFF0000CC);
        open();
        clickRow("Red");
        click("Delete");
        // Only Blue's id remains in the library.
        assertEquals(List.of(blue), data().getSkins(steve()).stream().map(WardrobeData.SkinRecord::id).toList());
        assertEquals(List.of("Blue [Wide]"), rows());
        assertNull(ClientSkinManager.texture(steve()), "the deleted outfit is no longer worn");
    }

    // Job 7
    @Test
    void favouriteSortsTheOutfitFirst() {
        String red = outfit("Red", 1, 0xFFCC0000);
        outfit("Blue", 2, 0xFF0000CC);
        open();
        assertEquals(List.of("Blue [Wide]", "Red [Wide]"), rows());
        clickRow("Red");
        click("☆ Favorite");
        assertTrue(data().getSkin(steve(), red).favorite());
        // The favourite moves Red above the newer Blue, and the button's label turns from ☆ to ★.
        assertEquals(List.of("★ ● > Red [Wide]", "Blue [Wide]"), rows());
        assertNotNull(game.widget("★ Favorite"));
    }

    // Job 8
    @Test
    void conditionalOutfitsFollowTimeAndHealth() {
        String plain = outfit("Plain", 1, 0xFF808080);
        String moon = outfit("Moon", 2, 0xFF000040);
        String hurt = outfit("Hurt", 3, 0xFFFF0000);
        // Hurt gets its health condition directly in the data, while Moon's condition is set
        // through the button below.
        data().setCondition(steve(), hurt, WardrobeData.Condition.HEALTH_BELOW_50);
        List<String> told = new ArrayList<>();
        WardrobeApiEvents.EffectiveOutfitChanged listener = (player, previous, current) -> told.add(previous.name() + " -> " + current.name());
        game.setTime(1000);
        open();
        clickRow("Moon");
        click("Condition: None");
        // The Condition button steps None, Day, Night on each click and stores the new value every
        // time, so two clicks leave Moon on NIGHT.
        click("Condition: Day");
        assertEquals("NIGHT", data().getSkin(steve(), moon).condition().name());
        assertNotNull(game.widget("Condition: Night"));
        clickRow("Plain");
        // At time 1000 and full health no condition applies, so the selected Plain is what Steve
        // wears.
        assertEquals(plain, data().selected(steve()));
        assertEquals(0xFF808080, steveSkinPixel());
        WardrobeApiEvents.register(listener);
        try {
            // Time 14000 counts as night here; 41 ticks give the server room to re-evaluate
            // conditions and switch Steve to Moon.
            game.setTime(14000);
            game.tick(41);
            assertEquals(0xFF000040, steveSkinPixel());
            // At night with health 5, Hurt wins over Moon, as the pixel and the second listener
            // entry show.
            game.setHealth("Steve", 5);
            game.tick(41);
            assertEquals(0xFFFF0000, steveSkinPixel());
            // A library arriving afterwards leaves Steve's client on the outfit the server has him wear.
            click("☆ Favorite");
            assertEquals(0xFFFF0000, steveSkinPixel());
        } finally {
            WardrobeApiEvents.unregister(listener);
        }
        assertEquals(List.of("Plain -> Moon", "Moon -> Hurt"), told);
    }

    @Test
    void conditionButtonCyclesOnFromNightBackToNone() {
        String red = outfit("Red", 1, 0xFFCC0000);
        data().setCondition(steve(), red, WardrobeData.Condition.NIGHT);
        open();
        clickRow("Red");
        click("Condition: Night");
        // From Night the next step is HEALTH_BELOW_50, then Health <25% and back to NONE, so the
        // full cycle has five states.
        assertEquals("HEALTH_BELOW_50", data().getSkin(steve(), red).condition().name());
        click("Condition: Health <50%");
        click("Condition: Health <25%");
        assertEquals("NONE", data().getSkin(steve(), red).condition().name());
    }

    // Job 9
    @Test
    void categoriesFileFilterAndDelete() {
        String red = outfit("Red", 1, 0xFFCC0000);
        outfit("Blue", 2, 0xFF0000CC);
        open();
        game.typeInto("Category", "Hats");
        click("+");
        assertEquals(List.of("Hats"), data().getCategories(steve()));
        clickRow("Red");
        // The lowercase "hats" matches the existing "Hats", which is stored with its original
        // case.
        game.typeInto("Category", "hats");
        click("Move");
        assertEquals("Hats", data().getSkin(steve(), red).category());
        // Three clicks step the view past All, Favorites and Uncategorized to the view that lists
        // only Red.
        for (String view : List.of("All", "Favorites", "Uncategorized")) click("View: " + view);
        assertEquals(List.of("● > Red [Wide]"), rows());
        // Deleting the category clears Red's category and returns the view to All, which shows
        // both rows again.
        click("Delete Category");
        assertEquals(List.of(), data().getCategories(steve()));
        assertEquals("", data().getSkin(steve(), red).category());
        assertNotNull(game.widget("View: All"));
        assertEquals(2, rows().size());
    }

    @Test
    void moveWithBlankClearsAndWithAnUnknownNameIsRefused() {
        String red = outfit("Red", 1, 0xFFCC0000);
        data().addCategory(steve(), "Hats");
        data().setCategory(steve(), red, "Hats");
        open();
        clickRow("Red");
        retype("Category", "Coats");
        // Moving into a category that doesn't exist is refused: Red stays in Hats and a red chat
        // message explains why.
        click("Move");
        assertEquals("Hats", data().getSkin(steve(), red).category());
        MutableComponent message = (MutableComponent) Minecraft.getInstance().player.messages.get(0);
        assertEquals("Create that category with + before moving an outfit into it.", message.getString());
        assertEquals(ChatFormatting.RED, message.getStyle().formatting());
        retype("Category", "");
        // An empty category name clears the outfit's category instead of being refused.
        click("Move");
        assertEquals("", data().getSkin(steve(), red).category());
    }

    // Job 10
    @Test
    void browseSearchesSortsAndPages() {
        // Mixed-case names check that sorting and search ignore case; each outfit gets a distinct
        // colour from its index.
        String[] names = {"Alpha", "bravo", "Charlie", "delta", "Echo", "foxtrot", "Golf", "hotel", "India"};
        for (int i = 0; i < names.length; i++) outfit(names[i], i + 1, 0xFF000000 | i);
        open();
        // Seven rows per page: nine outfits newest first leave two for the second page.
        assertEquals(List.of("India [Wide]", "hotel [Wide]", "Golf [Wide]", "foxtrot [Wide]", "Echo [Wide]", "delta [Wide]", "Charlie [Wide]"), rows());
        click(">");
        assertEquals(List.of("bravo [Wide]", "Alpha [Wide]"), rows());
        click(">");
        // Pressing > on the last page stays there.
        assertEquals(2, rows().size());
        click("<");
        assertEquals(7, rows().size());
        click("Sort: Fav");
        click("Sort: Recent");
        assertEquals(List.of("Alpha [Wide]", "bravo [Wide]", "Charlie [Wide]", "delta [Wide]", "Echo [Wide]", "foxtrot [Wide]", "Golf [Wide]"), rows());
        game.typeInto("Search", "HA");
        game.tick(2);
        // The search "HA" matches "Alpha" and "Charlie" regardless of case, listed in the current
        // name order.
        assertEquals(List.of("Alpha [Wide]", "Charlie [Wide]"), rows());
    }

    // Job 17
    @Test
    void previewDrawsTheSelectedOutfitOnThePlayerAndDragTurnsIt() {
        String red = outfit("Red", 1, 0xFFCC0000);
        open();
        clickRow("Red");
        Minecraft client = Minecraft.getInstance();
        // A one-element array, so the anonymous subclass below can write to it.
        Identifier[] previewed = new Identifier[1];
        // The preview is only set while the screen draws: note it when the renderer asks for the player's entry.
        client.player = new LocalPlayer(client.level, client.player.getGameProfile()) {
            @Override
            public UUID getUUID() {
                // Only the first call records, which captures the preview texture during the draw.
                if (previewed[0] == null) previewed[0] = ClientSkinManager.previewTexture();
                return super.getUUID();
            }
        };
        // Drawing once fills InventoryScreen.lastDrawn with the entity and rotation that were
        // used.
        game.screen().extractRenderState(new GuiGraphicsExtractor(new GuiRenderState()), 0, 0, 0);
        assertSame(client.player, InventoryScreen.lastDrawn.entity());
        assertEquals(ClientSkinManager.textureById(red), previewed[0]);
        assertNotNull(previewed[0]);
        Quaternionf before = InventoryScreen.lastDrawn.rotation();
        // Dragging 20 px across the preview box turns the model, so the next draw's rotation
        // differs.
        game.mouse(380, 100, 0);
        game.drag(400, 100);
        game.release(400, 100);
        game.screen().extractRenderState(new GuiGraphicsExtractor(new GuiRenderState()), 0, 0, 0);
        assertNotEquals(before, InventoryScreen.lastDrawn.rotation());
        // The buttons the preview box covers still take their clicks.
        game.click("Edit Skin");
        assertInstanceOf(SkinEditorScreen.class, game.screen());
    }

    @Test
    void isValidSkinPngTakesOnlySkinSizedPngsUnder128KiB() {
        assertTrue(WardrobeScreen.isValidSkinPng(png(64, 64, 0xFF000000)));
        // 64x64 and 64x32 are the accepted sizes; 32x64 and 64x48 are not.
        assertTrue(WardrobeScreen.isValidSkinPng(png(64, 32, 0xFF000000)));
        assertFalse(WardrobeScreen.isValidSkinPng(png(32, 64, 0xFF000000)));
        assertFalse(WardrobeScreen.isValidSkinPng(png(64, 48, 0xFF000000)));
        byte[] notPng = png(64, 64, 0xFF000000);
        // Changing byte 1 breaks the PNG signature.
        notPng[1] = 'X';
        assertFalse(WardrobeScreen.isValidSkinPng(notPng));
        // The zero padding sits after the image's end, so exactly 128 KiB is still accepted and
        // one byte more is refused.
        byte[] large = Arrays.copyOf(png(64, 64, 0xFF000000), 128 * 1024 + 1);
        assertFalse(WardrobeScreen.isValidSkinPng(large));
        assertTrue(WardrobeScreen.isValidSkinPng(Arrays.copyOf(large, 128 * 1024)));
        // 23 bytes stop one byte short of a complete IHDR height field: 8 signature + 4 length + 4
        // type + 4 width + 4 height = 24.
        assertFalse(WardrobeScreen.isValidSkinPng(Arrays.copyOf(large, 23)));
    }
}
