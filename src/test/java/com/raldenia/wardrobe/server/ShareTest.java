/*
 * Drives the /wardrobe give, accept and deny flow between two players in the running game, and
 * checks the outcome through chat messages and each player's WardrobeData library. red keeps only
 * messages styled red, which is how errors and the denial notice are told apart from normal
 * feedback. give stores a skin with an empty id, so the id it returns is generated.
 */
package com.raldenia.wardrobe.server;

import static org.junit.jupiter.api.Assertions.*;

import com.raldenia.wardrobe.GameTest;
import com.raldenia.wardrobe.data.WardrobeData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ShareTest extends GameTest {
    private String give(ServerPlayer owner, String name) {
        return WardrobeData.get(game.server()).putSkin(owner.getUUID(), "", name, false, png(64, 64, 0xFF0000FF)).id();
    }

    private static List<String> red(ServerPlayer player) {
        // Casts each received message to MutableComponent to read its style, keeping only those
        // formatted RED.
        return player.receivedMessages().stream()
                .filter(message -> ((MutableComponent) message).getStyle().formatting() == ChatFormatting.RED)
                .map(message -> message.getString()).toList();
    }

    private List<String> names(ServerPlayer player) {
        return WardrobeData.get(game.server()).getSkins(player.getUUID()).stream().map(WardrobeData.SkinRecord::name).toList();
    }

    /** Job 11: Steve offers an outfit by name (as suggested); Alex types "accept" in chat and gets a copy. */
    @Test
    void offerAcceptedInChatCopiesTheOutfit() throws Exception {
        ServerPlayer steve = game.player("Steve"), alex = game.join("Alex");
        give(steve, "Blue Coat");
        // Suggestions complete by outfit name, and giving matches the name regardless of letter
        // case.
        assertEquals(List.of("Blue Coat"), game.suggest("Steve", "wardrobe give Alex Bl"));
        game.type("Steve", "/wardrobe give Alex blue coat");
        assertTrue(messages(alex).contains("Steve wants to give you the outfit Blue Coat."));
        // A bare "accept" in chat answers the pending offer: the outfit is copied to Alex, Steve
        // keeps his, and the line is not broadcast as chat.
        game.type("Alex", "accept");
        game.tick(1);
        assertEquals(List.of("Blue Coat"), names(alex));
        assertEquals(List.of("Blue Coat"), names(steve));
        assertTrue(messages(steve).contains("Alex accepted the outfit."));
        assertFalse(messages(steve).contains("<Alex> accept"));
    }

    @Test
    void denialStartsTheSendersCooldownAndIsAnsweredOnce() {
        ServerPlayer steve = game.player("Steve"), alex = game.join("Alex");
        String id = give(alex, "Hat");
        // The outfit is still found when its id is typed in upper case.
        game.type("Alex", "/wardrobe give Steve " + id.toUpperCase());
        game.type("Steve", "/wardrobe deny");
        assertTrue(messages(steve).contains("Outfit denied."));
        assertTrue(red(alex).contains("Steve denied the outfit. You cannot offer another outfit for 3 minutes."));
        // Deny consumes the offer, so a later accept finds nothing and no skin is copied.
        game.type("Steve", "/wardrobe accept");
        assertEquals(List.of("No active outfit offer."), red(steve));
        assertTrue(names(steve).isEmpty());
        game.type("Alex", "/wardrobe give Steve Hat");
        // Index 1 is Alex's second red message, after the denial notice; the 3-minute cooldown is
        // reported as 180 seconds.
        assertEquals("You must wait 180 seconds before offering another outfit.", red(alex).get(1));
    }

    @Test
    void unknownOutfitOrNoOfferGivesRedMessages() {
        ServerPlayer steve = game.player("Steve"), alex = game.join("Alex");
        give(steve, "Boots");
        game.type("Steve", "/wardrobe give Alex Gloves");
        assertEquals(List.of("No wardrobe outfit found by that name."), red(steve));
        // With no pending offer, "accept" is ordinary chat: it reaches Steve and produces no red
        // error, while the command form does report one.
        game.type("Alex", "accept");
        game.tick(1);
        assertTrue(messages(steve).contains("<Alex> accept"));
        assertTrue(red(alex).isEmpty());
        game.type("Alex", "/wardrobe accept");
        assertEquals(List.of("No active outfit offer."), red(alex));
    }
}
