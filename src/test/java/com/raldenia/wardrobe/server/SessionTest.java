package com.raldenia.wardrobe.server;

import static org.junit.jupiter.api.Assertions.*;

import com.raldenia.wardrobe.GameTest;
import com.raldenia.wardrobe.client.skins.ClientSkinManager;
import com.raldenia.wardrobe.client.skins.WardrobeScreen;
import com.raldenia.wardrobe.data.WardrobeData;
import com.raldenia.wardrobe.network.WardrobeNetwork;
import com.raldenia.wardrobe.network.WardrobePackets;
import com.raldenia.wardrobe.network.WardrobeSessionRegistry;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class SessionTest extends GameTest {
    private void wear(ServerPlayer player, String name) {
        WardrobeData data = WardrobeData.get(game.server());
        data.select(player.getUUID(), data.putSkin(player.getUUID(), "", name, false, png(64, 64, 0xFF00FF00)).id());
    }

    /** Job 1: 20 client ticks after joining, the client asks; the joiner gets his library, his own and others' outfits. */
    @Test
    void sessionStartsAfterTwentyTicks() {
        ServerPlayer alex = game.join("Alex");
        wear(alex, "Alex Coat");
        wear(game.player("Steve"), "Steve Coat");
        // Steve's client leaves halfway through a transfer; it must not hold up the next session's.
        WardrobeNetwork.receive(new WardrobeNetwork.Fragment(UUID.randomUUID(), 0, 2, new byte[] {2}), null, game.server().registryAccess());
        game.leave("Steve");
        game.tick(1); // what was queued for the world he left is dropped: the library is the first to arrive
        ServerPlayer steve = game.join("Steve");
        game.tick(10);
        assertFalse(WardrobeSessionRegistry.isReady(steve));
        assertTrue(ClientSkinManager.ownLibrary().isEmpty());
        game.tick(12);
        assertTrue(WardrobeSessionRegistry.isReady(steve));
        assertEquals("Steve Coat", ClientSkinManager.ownLibrary().get(0).name());
        assertTrue(ClientSkinManager.has(steve.getUUID()));
        assertTrue(ClientSkinManager.has(alex.getUUID()));
        assertFalse(WardrobeSessionRegistry.isReady(alex));
    }

    /** Job 2: /wardrobe opens the wardrobe screen listing the library. */
    @Test
    void wardrobeCommandOpensTheScreen() {
        WardrobeData.get(game.server()).putSkin(game.player("Steve").getUUID(), "", "Red Dress", false, png(64, 64, 0xFFFF0000));
        game.type("Steve", "/wardrobe");
        game.tick(2);
        assertInstanceOf(WardrobeScreen.class, game.screen());
        assertNotNull(game.widget("Red Dress [Wide]"));
    }

    /** Job 15: a leaving player's outfit is dropped by the others, with his session and his unfinished transfer. */
    @Test
    void leavingDropsSkinSessionAndTransfer() {
        ServerPlayer alex = game.join("Alex");
        wear(alex, "Alex Coat");
        var access = game.server().registryAccess();
        WardrobeNetwork.send(new WardrobePackets.Request(false), access, fragment -> WardrobeNetwork.receive(fragment, alex, access));
        game.tick(2);
        assertTrue(WardrobeSessionRegistry.isReady(alex));
        assertTrue(ClientSkinManager.has(alex.getUUID()));

        // Alex's client has sent half of a Request(false): [id 1][false]
        UUID transfer = UUID.randomUUID();
        WardrobeNetwork.receive(new WardrobeNetwork.Fragment(transfer, 0, 2, new byte[] {1}), alex, access);
        game.leave("Alex");
        game.tick(2);
        assertFalse(ClientSkinManager.has(alex.getUUID()));
        assertFalse(WardrobeSessionRegistry.isReady(alex));
        WardrobeNetwork.receive(new WardrobeNetwork.Fragment(transfer, 1, 2, new byte[] {0}), alex, access);
        game.tick(2);
        assertFalse(WardrobeSessionRegistry.isReady(alex));
    }
}
