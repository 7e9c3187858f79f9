/*
 * Runs packets through WardrobeNetwork's fragment transport inside the running game that GameTest
 * provides. send splits an encoded packet into indexed Fragments no larger than CHUNK, and receive
 * reassembles them; a null player delivers to the client side and a ServerPlayer to the server
 * side. Rejections are observed through standard error, captured by warnings, and through client
 * state in ClientSkinManager or server state in WardrobeData. The tests cover large round trips,
 * ordering, direction, trailing bytes, the per-player transfer allowance and PNG validation.
 */
package com.raldenia.wardrobe.network;

import static org.junit.jupiter.api.Assertions.*;

import com.raldenia.wardrobe.GameTest;
import com.raldenia.wardrobe.client.skins.ClientSkinManager;
import com.raldenia.wardrobe.data.WardrobeData;
import com.raldenia.wardrobe.network.WardrobeNetwork.Fragment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class TransportTest extends GameTest {
    /** A 64×64 PNG of random pixels: it doesn't compress, so each is about 16 KB. */
    private static byte[] noise(int seed) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Random random = new Random(seed);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private RegistryAccess access() {
        return game.server().registryAccess();
    }

    /**
     * send hands each fragment to the callback, and collecting them lets a test reorder, alter or
     * replay fragments before calling receive.
     */
    private List<Fragment> fragments(Object packet) {
        List<Fragment> out = new ArrayList<>();
        WardrobeNetwork.send(packet, access(), out::add);
        return out;
    }

    /** Runs the action and returns what was logged to standard error meanwhile. */
    private static String warnings(Runnable action) {
        // System.err is restored in finally, so a failing action cannot leave later tests writing
        // into the capture buffer.
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        return captured.toString();
    }

    /** Job 14: three uploads of about 16 KB each, then a library of about 50 KB, all cross the connection intact. */
    @Test
    void largeLibraryIsFragmentedAndReassembled() throws Exception {
        List<byte[]> uploaded = List.of(noise(1), noise(2), noise(3));
        // The combined size exceeds two chunks, so the library reply needs at least three
        // fragments.
        assertTrue(uploaded.stream().mapToInt(png -> png.length).sum() > 2 * WardrobeNetwork.CHUNK);
        // An empty id lets the server generate one, and the two ticks let the uploads arrive
        // before /wardrobe asks for the library.
        for (byte[] png : uploaded) WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Upload("", "Noise", false, png));
        game.tick(2);
        game.type("Steve", "/wardrobe");
        game.tick(2);
        var library = ClientSkinManager.ownLibrary();
        assertEquals(3, library.size());
        // Matches entries by bytes rather than by position, since library order is not what this
        // test checks.
        for (byte[] png : uploaded) assertTrue(library.stream().anyMatch(entry -> Arrays.equals(png, entry.png())));
    }

    @Test
    void fragmentsAreCappedAndMustArriveInOrder() throws Exception {
        List<WardrobePackets.Entry> entries = new ArrayList<>();
        for (int i = 0; i < 3; i++) entries.add(new WardrobePackets.Entry("id" + i, "N" + i, false, noise(i), 1, false, "NONE", ""));
        List<Fragment> parts = fragments(new WardrobePackets.Library(entries, List.of(), "", false));
        // Three noise PNGs of about 16 KB each cannot fit in fewer than three fragments; indices
        // must run 0, 1, 2 and so on, and no chunk may exceed CHUNK.
        assertTrue(parts.size() >= 3);
        for (int i = 0; i < parts.size(); i++) {
            assertEquals(i, parts.get(i).index());
            assertTrue(parts.get(i).data().length <= WardrobeNetwork.CHUNK);
        }
        // With the first two fragments swapped, reassembly is rejected as a whole and nothing
        // reaches the client library.
        List<Fragment> swapped = new ArrayList<>(parts);
        Collections.swap(swapped, 0, 1);
        String log = warnings(() -> swapped.forEach(fragment -> WardrobeNetwork.receive(fragment, null, access())));
        assertTrue(log.contains("Rejected invalid wardrobe payload"), log);
        assertTrue(ClientSkinManager.ownLibrary().isEmpty());
        // The same fragments in order then deliver all three entries, so the earlier rejection
        // left no state that blocks this transfer.
        parts.forEach(fragment -> WardrobeNetwork.receive(fragment, null, access()));
        assertEquals(3, ClientSkinManager.ownLibrary().size());

        // 130 entries of 128 KiB each, about 16 MiB in all, are refused by send itself with
        // IllegalArgumentException instead of being split.
        WardrobePackets.Entry huge = new WardrobePackets.Entry("h", "H", false, new byte[128 * 1024], 1, false, "NONE", "");
        assertThrows(IllegalArgumentException.class, () -> fragments(new WardrobePackets.Library(Collections.nCopies(130, huge), List.of(), "", false)));
    }

    @Test
    void wrongDirectionAndTrailingBytesAreRejected() {
        ServerPlayer steve = game.player("Steve");
        UUID stranger = UUID.randomUUID();
        String log = warnings(() -> {
            // PlayerSkin travels from server to client, so receiving it with a player attached is
            // a wrong-direction packet: it is logged, and the stranger's skin never reaches the
            // client.
            for (Fragment fragment : fragments(new WardrobePackets.PlayerSkin(stranger, "X", "x", false, png(64, 64, -1), "", 1)))
                WardrobeNetwork.receive(fragment, steve, access());
            game.tick(2);
        });
        assertTrue(log.contains("Invalid packet direction"), log);
        assertFalse(ClientSkinManager.has(stranger));

        WardrobeData data = WardrobeData.get(game.server());
        data.putSkin(steve.getUUID(), "a", "A", false, png(64, 64, -1));
        // A Select fits in one fragment; the copy appends one zero byte, and sending it as index 0
        // of 1 under the same transfer id makes the server decode a packet with a leftover byte.
        Fragment select = fragments(new WardrobePackets.Select("a")).get(0);
        byte[] longer = Arrays.copyOf(select.data(), select.data().length + 1);
        log = warnings(() -> {
            WardrobeNetwork.receive(new Fragment(select.transfer(), 0, 1, longer), steve, access());
            game.tick(2);
        });
        // Trailing data rejects the whole packet, so the selection stays empty.
        assertTrue(log.contains("Trailing packet data"), log);
        assertEquals("", data.selected(steve.getUUID()));
    }

    @Test
    void transfersFromAPlayerAreCappedAtTwoMebibytes() {
        ServerPlayer steve = game.player("Steve");
        UUID transfer = UUID.randomUUID();
        byte[] chunk = new byte[WardrobeNetwork.CHUNK];
        String log = warnings(() -> {
            // The first 87 full chunks of one transfer are taken silently. By the test's name the
            // allowance per player is two mebibytes, and the 88th chunk would pass it, so it is
            // refused even though the transfer declared 100 fragments.
            for (int i = 0; i < 87; i++) WardrobeNetwork.receive(new Fragment(transfer, i, 100, chunk), steve, access());
        });
        assertEquals("", log);
        log = warnings(() -> WardrobeNetwork.receive(new Fragment(transfer, 87, 100, chunk), steve, access()));
        assertTrue(log.contains("Invalid fragment transfer"), log);
    }

    @Test
    void skinValidationAcceptsOnly64By64Or64By32Pngs() {
        // Only images 64 wide by 64 or 32 high pass; 64x48 and the transposed 32x64 fail.
        assertTrue(WardrobePackets.SkinValidation.validPng(png(64, 64, -1)));
        assertTrue(WardrobePackets.SkinValidation.validPng(png(64, 32, -1)));
        assertFalse(WardrobePackets.SkinValidation.validPng(png(64, 48, -1)));
        assertFalse(WardrobePackets.SkinValidation.validPng(png(32, 64, -1)));
        byte[] notPng = png(64, 64, -1);
        // Changing byte 1 breaks the PNG signature.
        notPng[1] = 'J';
        assertFalse(WardrobePackets.SkinValidation.validPng(notPng));
        // Cutting to 23 bytes stops one byte short of the end of the IHDR height field (an 8-byte
        // signature, then 16 bytes of chunk length, type, width and height), so the size cannot be
        // read.
        assertFalse(WardrobePackets.SkinValidation.validPng(Arrays.copyOf(png(64, 64, -1), 23)));
        // One byte over 128 KiB is refused regardless of content.
        assertFalse(WardrobePackets.SkinValidation.validPng(Arrays.copyOf(png(64, 64, -1), 128 * 1024 + 1)));
    }
}
