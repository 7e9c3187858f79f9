/*
 * Acts as another mod would, through the public wardrobe API. Outfits are stored straight into the
 * server's WardrobeData, then listed, looked up by id or by a name matched regardless of case and
 * surrounding spaces, applied and cleared. A registered listener records each change of selection.
 * A second test checks that an outfit tied to a health condition wins over the selection while the
 * condition holds, without changing the selection itself.
 */
package com.raldenia.wardrobe.api;

import static org.junit.jupiter.api.Assertions.*;

import com.raldenia.wardrobe.GameTest;
import com.raldenia.wardrobe.client.skins.ClientSkinManager;
import com.raldenia.wardrobe.data.WardrobeData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class WardrobeApiTest extends GameTest {
    /** Job 13: another mod lists, finds, applies and clears outfits and hears of the changes. */
    @Test
    void anotherModDrivesTheWardrobe() {
        ServerPlayer steve = game.player("Steve");
        WardrobeData data = WardrobeData.get(game.server());
        // putSkin returns the stored record, and its id is what the API calls take later; the
        // explicit ids "red" and "blue" come back unchanged.
        String red = data.putSkin(steve.getUUID(), "red", "Red", false, png(64, 64, 0xFFFF0000)).id();
        data.putSkin(steve.getUUID(), "blue", "Blue", true, png(64, 64, 0xFF0000FF));
        data.addCategory(steve.getUUID(), "Formal");
        List<String> changes = new ArrayList<>();
        // Each change is logged as previous>current, with "-" for no outfit, so the final list
        // shows both the order and the endpoints of every switch.
        WardrobeApiEvents.register((player, previous, current) ->
                changes.add((previous == null ? "-" : previous.id()) + ">" + (current == null ? "-" : current.id())));

        assertEquals(2, WardrobeApi.getOutfits(steve).size());
        assertEquals("Red", WardrobeApi.getOutfit(steve, red).orElseThrow().name());
        assertEquals("blue", WardrobeApi.findOutfitByName(steve, " BLUE ").orElseThrow().id());
        assertEquals(List.of("Formal"), WardrobeApi.getCategories(steve));

        assertTrue(WardrobeApi.applyOutfitByName(steve, "blue"));
        // Two ticks let the server's change reach the client, so ClientSkinManager can be checked
        // against it.
        game.tick(2);
        assertEquals("blue", WardrobeApi.getSelectedOutfit(steve).orElseThrow().id());
        assertEquals("blue", WardrobeApi.getEffectiveOutfit(steve).orElseThrow().id());
        assertEquals(ClientSkinManager.textureById("blue"), ClientSkinManager.texture(steve.getUUID()));

        assertTrue(WardrobeApi.applyOutfit(steve, red));
        // Applying and clearing within one tick still fires two events, blue>red and then red>-,
        // so listeners hear every step and not only the settled state.
        assertTrue(WardrobeApi.clearSelectedOutfit(steve));
        game.tick(2);
        assertFalse(ClientSkinManager.has(steve.getUUID()));
        assertTrue(WardrobeApi.getSelectedOutfit(steve).isEmpty());
        assertEquals(List.of("->blue", "blue>red", "red>-"), changes);

        // Clearing with nothing selected, an unknown id and an unknown name each return false and
        // fire nothing, which is why the change count stays at 3.
        assertFalse(WardrobeApi.clearSelectedOutfit(steve));
        assertFalse(WardrobeApi.applyOutfit(steve, "missing"));
        assertFalse(WardrobeApi.applyOutfitByName(steve, "Green"));
        assertEquals(3, changes.size());
    }

    @Test
    void effectiveOutfitFollowsConditionsOverTheSelection() {
        ServerPlayer steve = game.player("Steve");
        WardrobeData data = WardrobeData.get(game.server());
        data.putSkin(steve.getUUID(), "worn", "Worn", false, png(64, 64, 0xFFFF0000));
        data.putSkin(steve.getUUID(), "hurt", "Hurt", false, png(64, 64, 0xFF00FF00));
        // The "hurt" outfit is bound to HEALTH_BELOW_50 but is never applied; only "worn" is
        // selected.
        data.setCondition(steve.getUUID(), "hurt", WardrobeData.Condition.HEALTH_BELOW_50);
        WardrobeApi.applyOutfit(steve, "worn");
        game.setHealth("Steve", 10);
        assertEquals("hurt", WardrobeApi.getEffectiveOutfit(steve).orElseThrow().id());
        assertEquals("worn", WardrobeApi.getSelectedOutfit(steve).orElseThrow().id());
        // Health 10 picks the hurt outfit and 11 does not, which pins the boundary of the
        // condition between those two values.
        game.setHealth("Steve", 11);
        assertEquals("worn", WardrobeApi.getEffectiveOutfit(steve).orElseThrow().id());
    }
}
