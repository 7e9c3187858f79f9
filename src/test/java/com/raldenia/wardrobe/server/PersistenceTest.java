/*
 * Checks that the wardrobe library survives a server restart and that an older save file is
 * migrated, by driving a real game through GameTest and reading the client's copy of the library
 * after rejoining. rejoin restarts the server, rejoins Steve and waits 22 ticks, long enough for
 * the session's library to reach the client.
 */
package com.raldenia.wardrobe.server;

import static org.junit.jupiter.api.Assertions.*;

import com.raldenia.wardrobe.GameTest;
import com.raldenia.wardrobe.client.skins.ClientSkinManager;
import com.raldenia.wardrobe.network.WardrobeNetwork;
import com.raldenia.wardrobe.network.WardrobePackets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;

class PersistenceTest extends GameTest {
    private Path world() {
        return dir.resolve("game/saves/world");
    }

    private void rejoin() {
        game.restart();
        game.join("Steve");
        game.tick(22);
    }

    /** Job 12: an uploaded outfit is saved with the world and is there, still worn, after a restart. */
    @Test
    void libraryOutlivesARestart() {
        // true is the slim flag, which is checked after the restart; the upload also makes this
        // the worn outfit, as the last assertion expects.
        WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Upload("", "Kept", true, png(64, 64, 0xFF123456)));
        game.tick(2);
        rejoin();
        // Saved data lives under data/minecraft/ in the world folder.
        assertTrue(Files.exists(world().resolve("data/minecraft/anikowardrobe_data.dat")));
        var library = ClientSkinManager.ownLibrary();
        assertEquals(1, library.size());
        assertEquals("Kept", library.get(0).name());
        assertTrue(library.get(0).slim());
        assertEquals(library.get(0).id(), ClientSkinManager.selected());
    }

    /** Job 12: an old standalone data/anikowardrobe_data.dat is read on first load and saved the new way. */
    @Test
    void oldStandaloneFileIsMigrated() throws Exception {
        // Builds the old layout by hand: a compressed NBT file directly in data/, whose root wraps
        // the Owners map in a data compound, with raw PngBytes.
        UUID steve = game.player("Steve").getUUID();
        CompoundTag skin = new CompoundTag();
        skin.putString("Id", "old-coat");
        skin.putString("Name", "Old Coat");
        skin.putByteArray("PngBytes", png(64, 32, 0xFF654321));
        CompoundTag skins = new CompoundTag();
        skins.put("old-coat", skin);
        CompoundTag owners = new CompoundTag();
        owners.put(steve.toString(), skins);
        CompoundTag data = new CompoundTag();
        data.put("Owners", owners);
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        Files.createDirectories(world().resolve("data"));
        NbtIo.writeCompressed(root, world().resolve("data/anikowardrobe_data.dat"));

        // The old file is read on restart, but the new-style file is only required to exist after
        // an explicit save.
        rejoin();
        assertEquals("Old Coat", ClientSkinManager.ownLibrary().get(0).name());
        game.save();
        assertTrue(Files.exists(world().resolve("data/minecraft/anikowardrobe_data.dat")));
    }
}
