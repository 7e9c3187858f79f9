/*
 * Checks how the client shows outfits applied on the server. Another player's tab-list entry gets
 * a skin override, and a 64x32 legacy skin is widened to 64x64 with its left limbs mirrored. An
 * entry added later picks up the override on the next tick. A load queued from another thread is
 * dropped once a newer apply overtakes it. Identical bytes under one outfit id share a texture,
 * while new bytes get a fresh identifier and release the old one.
 */
package com.raldenia.wardrobe.client.skins;

import static org.junit.jupiter.api.Assertions.*;

import com.raldenia.wardrobe.GameTest;
import com.raldenia.wardrobe.api.WardrobeApi;
import com.raldenia.wardrobe.data.WardrobeData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Job 16: outfits shown on players by the client, and the skin manager's rules. */
class ClientSkinManagerTest extends GameTest {
    private static PlayerInfo entry(UUID player) {
        // Reads the entry from the client's live connection, the same object the reconcile tick
        // and PlayerInfoRuntimeAccess work on.
        return Minecraft.getInstance().getConnection().getPlayerInfo(player);
    }

    private static int pixel(Identifier texture, int x, int y) {
        // The cast holds because the skin manager registers its skins as DynamicTexture, so pixels
        // can be read back directly.
        return ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(texture)).getPixels().getPixel(x, y);
    }

    /** Alex joins and the server makes him wear an outfit (as another mod would, through the API): his skin is broadcast. */
    private ServerPlayer alexWearing(byte[] png, boolean slim) {
        ServerPlayer alex = game.join("Alex");
        // An empty id is passed, so the store assigns one, and the returned id is what gets
        // applied.
        String id = WardrobeData.get(game.server()).putSkin(alex.getUUID(), "", "Old", slim, png).id();
        assertTrue(WardrobeApi.applyOutfit(alex, id));
        // Two ticks carry the broadcast from the server to Alex's entry on the client.
        game.tick(2);
        return alex;
    }

    @Test
    void anotherPlayersOutfitIsShownOnTheirEntryAndALegacySkinIsConverted() throws Exception {
        // A one-colour 64x32 legacy image with two marker texels, so each mirrored copy can be
        // located exactly.
        BufferedImage legacy = ImageIO.read(new ByteArrayInputStream(png(64, 32, 0xFF336699)));
        legacy.setRGB(44, 20, 0xFFFF0000); // right arm, front face, its left column
        legacy.setRGB(0, 20, 0xFF0000FF); // right leg, outer side face
        ByteArrayOutputStream legacyPng = new ByteArrayOutputStream();
        ImageIO.write(legacy, "png", legacyPng);
        ServerPlayer alex = alexWearing(legacyPng.toByteArray(), true);
        // The override is attached to Alex's own PlayerInfo; the slim flag passed to alexWearing
        // comes back on it.
        PlayerInfoRuntimeAccess.SkinOverride override = PlayerInfoRuntimeAccess.get(entry(alex.getUUID()));
        assertNotNull(override);
        assertTrue(override.slim());
        DynamicTexture texture = (DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(override.texture());
        // Height 64 shows the legacy image was converted, and (0,0) keeps the base colour, so the
        // top half was copied as is.
        assertEquals(64, texture.getPixels().getHeight());
        assertEquals(0xFF336699, texture.getPixels().getPixel(0, 0));
        // The left limbs are the right ones mirrored face by face.
        assertEquals(0xFFFF0000, pixel(override.texture(), 39, 52));
        // Worked trace: the right arm's front face spans x 44..47, y 20..31, and the left arm's
        // spans x 36..39, y 52..63; mirroring maps x 44 to 36 + (47 - 44) = 39 and y 20 to 52, so
        // the red texel lands at (39,52), while (37,53) keeps the base colour.
        assertEquals(0xFF336699, pixel(override.texture(), 37, 53));
        // The right leg's outer face starts at x 0, row 20; on the left leg the outer face spans x
        // 24..27, so the mirrored texel lands at 27 - 0 = 27, row 52.
        assertEquals(0xFF0000FF, pixel(override.texture(), 27, 52));
        assertEquals(0xFF336699, pixel(override.texture(), 21, 53));
        // What PlayerInfoMixin hands getSkin() for entries without an override of their own.
        assertEquals(override.texture(), ClientSkinManager.textureForRender(alex.getUUID(), "Alex"));
        // Slim outfits report the model name "slim" to the render hook.
        assertEquals("slim", ClientSkinManager.modelForRender(alex.getUUID(), "Alex"));
    }

    @Test
    void aLaterEntryGetsTheSkinAndABlankIdRemovesIt() {
        ServerPlayer alex = alexWearing(png(64, 64, 0xFF336699), false);
        // The identifier is taken before the later entry exists, to compare with what the
        // reconcile tick hands it.
        Identifier texture = ClientSkinManager.texture(alex.getUUID());
        PlayerInfo later = Minecraft.getInstance().getConnection().addPlayer(alex.getGameProfile());
        // A freshly added entry starts without an override; only the end-of-tick reconcile gives
        // it one.
        assertNull(PlayerInfoRuntimeAccess.get(later));
        game.tick(1);
        assertEquals(texture, PlayerInfoRuntimeAccess.get(later).texture());

        assertTrue(WardrobeApi.clearSelectedOutfit(alex));
        game.tick(2);
        // Clearing reaches every entry for Alex, including the late one, and leaves the render
        // hook nothing to return.
        assertNull(PlayerInfoRuntimeAccess.get(later));
        assertNull(ClientSkinManager.textureForRender(alex.getUUID(), "Alex"));
    }

    @Test
    void aLoadOvertakenByANewerSkinIsDropped() throws InterruptedException {
        // A random player with no entry shows that apply works on the manager's own state, without
        // a PlayerInfo.
        UUID alex = UUID.randomUUID();
        // Applied off the client thread, the load waits in the client's queue.
        Thread network = new Thread(() -> ClientSkinManager.apply(alex, "Alex", "old", false, png(64, 64, 0xFF111111), "", 1));
        network.start();
        // Joining makes sure the older load is already waiting in the client's queue before the
        // newer apply runs.
        network.join();
        ClientSkinManager.apply(alex, "Alex", "new", false, png(64, 64, 0xFF222222), "", 2);
        game.tick(1);
        // The tick runs the queued "old" load last; if it were not dropped, (0,0) would read
        // 0xFF111111 instead of 0xFF222222.
        assertEquals(0xFF222222, pixel(ClientSkinManager.texture(alex), 0, 0));
    }

    @Test
    void theSameBytesReuseTheTextureAndNewBytesReplaceIt() {
        UUID alex = UUID.randomUUID(), bob = UUID.randomUUID();
        var textures = Minecraft.getInstance().getTextureManager();
        ClientSkinManager.apply(alex, "Alex", "hat", false, png(64, 64, 0xFF111111), "", 1);
        Identifier first = ClientSkinManager.texture(alex);
        var loaded = textures.getTexture(first);
        ClientSkinManager.apply(bob, "Bob", "hat", false, png(64, 64, 0xFF111111), "", 1);
        // Same outfit id and same bytes for a second player give the same identifier and the very
        // same texture object, so nothing is loaded twice.
        assertEquals(first, ClientSkinManager.texture(bob));
        assertSame(loaded, textures.getTexture(first));

        // The same id with different bytes and a higher last argument yields a new identifier, and
        // the old one is removed from the texture manager.
        ClientSkinManager.apply(bob, "Bob", "hat", false, png(64, 64, 0xFF222222), "", 2);
        Identifier second = ClientSkinManager.texture(bob);
        assertNotEquals(first, second);
        assertEquals(0xFF222222, pixel(second, 0, 0));
        assertNull(textures.getTexture(first), "the replaced texture is released");
    }
}
