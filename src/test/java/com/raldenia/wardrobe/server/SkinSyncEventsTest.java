/*
 * Checks when SkinSyncEvents sends a player's outfit to clients and when it fires
 * WardrobeApiEvents listeners. After a rejoin, the first sync sends the selected skin without an
 * event. A later sync of an unchanged outfit sends nothing. A changed selection is sent and fires
 * exactly one event carrying the new skin.
 */
package com.raldenia.wardrobe.server;

import static org.junit.jupiter.api.Assertions.*;

import com.raldenia.wardrobe.GameTest;
import com.raldenia.wardrobe.api.WardrobeApiEvents;
import com.raldenia.wardrobe.client.skins.ClientSkinManager;
import com.raldenia.wardrobe.data.WardrobeData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SkinSyncEventsTest extends GameTest {
    @Test
    void firstSyncBroadcastsWithoutEventThenOnlyChangesAreSent() {
        UUID steve = game.player("Steve").getUUID();
        WardrobeData data = WardrobeData.get(game.server());
        data.putSkin(steve, "a", "A", false, png(64, 64, 0xFFFF0000));
        data.putSkin(steve, "b", "B", false, png(64, 64, 0xFF00FF00));
        data.select(steve, "a");
        List<String> events = new ArrayList<>();
        // The listener records only the id of the new skin.
        WardrobeApiEvents.register((player, previous, current) -> events.add(current.id()));

        game.leave("Steve");
        game.join("Steve");
        game.tick(22);
        assertTrue(ClientSkinManager.has(steve));
        assertTrue(events.isEmpty());

        // The client forgets the skin; an unchanged outfit is not sent again.
        ClientSkinManager.apply(steve, "Steve", "", false, new byte[0], "", 0);
        SkinSyncEvents.syncPlayer(game.player("Steve"));
        game.tick(2);
        assertFalse(ClientSkinManager.has(steve));
        assertTrue(events.isEmpty());

        data.select(steve, "b");
        SkinSyncEvents.syncPlayer(game.player("Steve"));
        game.tick(2);
        // Steve's texture must now be the one registered for id b.
        assertEquals(ClientSkinManager.textureById("b"), ClientSkinManager.texture(steve));
        assertEquals(List.of("b"), events);
    }
}
