package com.raldenia.wardrobe.server;

import static org.junit.jupiter.api.Assertions.*;

import com.raldenia.wardrobe.GameTest;
import com.raldenia.wardrobe.network.WardrobeSessionRegistry;

import org.junit.jupiter.api.Test;

class SmokeTest extends GameTest {
    @Test
    void sessionStarts() {
        assertTrue(WardrobeSessionRegistry.isReady(game.player("Steve")));
        game.type("Steve", "/wardrobe");
        game.tick(2);
        assertNotNull(game.screen());
    }
}
