/*
 * Splits wardrobe messages into fragments for sending, and reassembles incoming fragments before
 * decoding and dispatching them. send writes a numeric packet id and then the packet body, and
 * slices the bytes into chunks that share one random transfer UUID. receive feeds fragments to an
 * Assembler kept in INCOMING for each sender. Once a message is complete, receive checks the
 * direction of its id, decodes it into the matching WardrobePackets handler and rejects leftover
 * bytes. Only after all of that does it run the work the handlers queued. Both registration
 * methods run at most once each and are synchronized on the class.
 */
package com.raldenia.wardrobe.network;

import com.raldenia.wardrobe.RaldeniaWardrobe;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

public final class WardrobeNetwork {
    /**
     * CHUNK bounds the data of every fragment and is also the read limit in the codec. MAX_BYTES
     * caps every outgoing message and every reassembled clientbound message.
     */
    public static final int CHUNK = 24_000, MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Fixed map key used when there is no sending player, which is the client side.
     */
    private static final UUID CLIENT_KEY = new UUID(0L, 0L);
    /**
     * Holds at most one partial transfer per key. Entries are removed on completion, on any
     * rejection, on player disconnect and through dropClientTransfer.
     */
    private static final Map<UUID, Assembler> INCOMING = new ConcurrentHashMap<>();
    public static final FabricChannel CHANNEL = new FabricChannel();
    /**
     * These flags are read and written only inside the synchronized register methods.
     */
    private static boolean serverRegistered, clientRegistered;
    private WardrobeNetwork() {}

    /**
     * Fragment is registered for both directions because the same payload type carries traffic
     * both ways. The server receiver passes the sending player, which selects the server branch in
     * receive.
     */
    public static synchronized void registerServer() {
        if (serverRegistered) return; serverRegistered = true;
        PayloadTypeRegistry.serverboundPlay().register(Fragment.TYPE, Fragment.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Fragment.TYPE, Fragment.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Fragment.TYPE, (payload, context) -> receive(payload, context.player(), context.server().registryAccess()));
        // Discards a player's half-received transfer when that player disconnects, so the entry
        // does not stay in INCOMING.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> INCOMING.remove(handler.player.getUUID()));
    }
    public static synchronized void registerClient() {
        if (clientRegistered) return; clientRegistered = true;
        // The client networking class is loaded by name, so this class has no compile-time
        // reference to it.
        try { Class.forName("com.raldenia.wardrobe.client.network.FabricClientNetwork").getMethod("register").invoke(null); }
        catch (ReflectiveOperationException exception) { throw new RuntimeException("Unable to register wardrobe client networking", exception); }
    }

    /**
     * Drops the client's half-received transfer when the client leaves its server.
     */
    public static void dropClientTransfer() { INCOMING.remove(CLIENT_KEY); }

    /**
     * player is null when this runs for a clientbound fragment, and non-null on the server. The
     * key, the size limit, the direction check and the way queued work runs all follow from that.
     */
    public static void receive(Fragment fragment, ServerPlayer player, RegistryAccess access) {
        UUID key = player == null ? CLIENT_KEY : player.getUUID();
        // Every RuntimeException in this block is caught. That covers a bad fragment, the wrong
        // direction, an unknown id, a decode error or trailing bytes. Each one removes the partial
        // transfer and logs a warning instead of propagating.
        try {
            // Payloads arriving at the server from a player are limited to 2 MiB
            Assembler assembler = INCOMING.computeIfAbsent(key, ignored -> new Assembler(player == null ? MAX_BYTES : 2 * 1024 * 1024));
            byte[] payload = assembler.accept(fragment);
            // A null result means more fragments are due. The completed entry is removed before
            // decoding, so the next message from the same sender starts with a new assembler.
            if (payload == null) return; INCOMING.remove(key);
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(payload), access);
            try {
                int packetId = buffer.readVarInt();
                // Ids 0, 2 and 16 are accepted only on the client, and every other id only on the
                // server.
                if (clientBound(packetId) != (player == null)) throw new IllegalArgumentException("Invalid packet direction");
                // The handlers' work is held until the whole message has been checked.
                List<Runnable> work = new ArrayList<>();
                // Handlers receive a context whose scheduler only appends to the work list. A
                // decode failure in this message therefore runs none of its work.
                decode(packetId, buffer, new FabricNetworkEvent.Context(player, work::add));
                if (buffer.isReadable()) throw new IllegalArgumentException("Trailing packet data");
                // On the client, each queued task runs at once on the calling thread. On the
                // server, each task is handed to the server's execute.
                work.forEach(player == null ? Runnable::run : player.level().getServer()::execute);
            } finally { buffer.release(); }
        } catch (RuntimeException exception) { INCOMING.remove(key); LoggerFactory.getLogger(RaldeniaWardrobe.MODID).warn("Rejected invalid wardrobe payload: {}", exception.toString()); }
    }

    /**
     * The whole message is encoded into one buffer before any fragment is emitted, so an oversized
     * or unknown packet sends nothing.
     */
    public static void send(Object packet, RegistryAccess access, Consumer<Fragment> sink) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            encode(packet, buffer); int size = buffer.readableBytes();
            if (size > MAX_BYTES) throw new IllegalArgumentException("Wardrobe message exceeds 16 MiB");
            // The count is the ceiling of size divided by CHUNK. For example, 50,000 bytes gives
            // (50000 + 23999) / 24000 = 3 fragments, of 24,000, 24,000 and 2,000 bytes. Math.max
            // guarantees at least one fragment.
            int count = Math.max(1, (size + CHUNK - 1) / CHUNK); UUID transfer = UUID.randomUUID();
            // Every fragment takes up to CHUNK of the remaining bytes, in order. That matches the
            // order the Assembler requires.
            for (int index = 0; index < count; index++) { byte[] data = new byte[Math.min(CHUNK, buffer.readableBytes())]; buffer.readBytes(data); sink.accept(new Fragment(transfer, index, count, data)); }
        } finally { buffer.release(); }
    }

    /**
     * Must agree with the ids that decode and encode use for clientbound packets.
     */
    private static boolean clientBound(int id) { return id == 0 || id == 2 || id == 16; }
    /**
     * The handlers take a Supplier, so the single context is wrapped in one.
     */
    private static void decode(int id, FriendlyByteBuf buffer, FabricNetworkEvent.Context context) {
        Supplier<FabricNetworkEvent.Context> holder = () -> context;
        switch (id) {
            case 0 -> WardrobePackets.Open.handle(WardrobePackets.Open.decode(buffer), holder); case 1 -> WardrobePackets.Request.handle(WardrobePackets.Request.decode(buffer), holder); case 2 -> WardrobePackets.Library.handle(WardrobePackets.Library.decode(buffer), holder); case 3 -> WardrobePackets.Upload.handle(WardrobePackets.Upload.decode(buffer), holder); case 4 -> WardrobePackets.Update.handle(WardrobePackets.Update.decode(buffer), holder);
            case 5 -> WardrobePackets.Rename.handle(WardrobePackets.Rename.decode(buffer), holder); case 6 -> WardrobePackets.Delete.handle(WardrobePackets.Delete.decode(buffer), holder); case 7 -> WardrobePackets.Select.handle(WardrobePackets.Select.decode(buffer), holder); case 8 -> WardrobePackets.Favorite.handle(WardrobePackets.Favorite.decode(buffer), holder); case 9 -> WardrobePackets.Condition.handle(WardrobePackets.Condition.decode(buffer), holder);
            case 10 -> WardrobePackets.AddCategory.handle(WardrobePackets.AddCategory.decode(buffer), holder); case 11 -> WardrobePackets.DeleteCategory.handle(WardrobePackets.DeleteCategory.decode(buffer), holder); case 12 -> WardrobePackets.SetCategory.handle(WardrobePackets.SetCategory.decode(buffer), holder); case 13 -> WardrobePackets.BeginRestore.handle(WardrobePackets.BeginRestore.decode(buffer), holder); case 14 -> WardrobePackets.ImportSkin.handle(WardrobePackets.ImportSkin.decode(buffer), holder); case 15 -> WardrobePackets.EndRestore.handle(WardrobePackets.EndRestore.decode(buffer), holder); case 16 -> WardrobePackets.PlayerSkin.handle(WardrobePackets.PlayerSkin.decode(buffer), holder);
            default -> throw new IllegalArgumentException("Unknown wardrobe packet " + id);
        }
    }
    /**
     * Each id written here must match the case in decode that reads the same packet type.
     */
    private static void encode(Object packet, FriendlyByteBuf buffer) {
        if (packet instanceof WardrobePackets.Open value) { buffer.writeVarInt(0); WardrobePackets.Open.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.Request value) { buffer.writeVarInt(1); WardrobePackets.Request.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.Library value) { buffer.writeVarInt(2); WardrobePackets.Library.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.Upload value) { buffer.writeVarInt(3); WardrobePackets.Upload.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.Update value) { buffer.writeVarInt(4); WardrobePackets.Update.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.Rename value) { buffer.writeVarInt(5); WardrobePackets.Rename.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.Delete value) { buffer.writeVarInt(6); WardrobePackets.Delete.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.Select value) { buffer.writeVarInt(7); WardrobePackets.Select.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.Favorite value) { buffer.writeVarInt(8); WardrobePackets.Favorite.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.Condition value) { buffer.writeVarInt(9); WardrobePackets.Condition.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.AddCategory value) { buffer.writeVarInt(10); WardrobePackets.AddCategory.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.DeleteCategory value) { buffer.writeVarInt(11); WardrobePackets.DeleteCategory.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.SetCategory value) { buffer.writeVarInt(12); WardrobePackets.SetCategory.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.BeginRestore value) { buffer.writeVarInt(13); WardrobePackets.BeginRestore.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.ImportSkin value) { buffer.writeVarInt(14); WardrobePackets.ImportSkin.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.EndRestore value) { buffer.writeVarInt(15); WardrobePackets.EndRestore.encode(value, buffer); }
        else if (packet instanceof WardrobePackets.PlayerSkin value) { buffer.writeVarInt(16); WardrobePackets.PlayerSkin.encode(value, buffer); }
        else throw new IllegalArgumentException("Unknown wardrobe packet " + packet);
    }

    /**
     * Calls into FabricClientNetwork by reflection. sendToServer wraps lookup or invocation
     * failures in a RuntimeException.
     */
    public static final class FabricChannel {
        public void sendToServer(Object packet) {
            try { Class.forName("com.raldenia.wardrobe.client.network.FabricClientNetwork").getMethod("send", Object.class).invoke(null, packet); }
            catch (ReflectiveOperationException exception) { throw new RuntimeException("Unable to send wardrobe packet", exception); }
        }
        /**
         * The connection argument is not used. The answer comes from FabricClientNetwork.canSend,
         * or is false when the reflective call fails.
         */
        public boolean isRemotePresent(Object connection) {
            try { return (Boolean) Class.forName("com.raldenia.wardrobe.client.network.FabricClientNetwork").getMethod("canSend").invoke(null); }
            catch (ReflectiveOperationException exception) { return false; }
        }
    }

    /**
     * Rebuilds one transfer from fragments arriving in order. next counts the fragments accepted
     * so far, and expected is the count taken from the first fragment.
     */
    private static final class Assembler {
        private final int maxBytes; private UUID transfer; private int expected, next; private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        Assembler(int maxBytes) { this.maxBytes = maxBytes; }
        byte[] accept(Fragment fragment) {
            // The index must equal next, so gaps, repeats and reordering are all rejected. The
            // count must be between 1 and 1024, and the data can be at most CHUNK bytes.
            if (fragment.count < 1 || fragment.count > 1024 || fragment.index != next || fragment.data.length > CHUNK) throw new IllegalArgumentException("Invalid fragment sequence");
            // The first fragment fixes the transfer id and the count. Later fragments are checked
            // against them.
            if (transfer == null) { transfer = fragment.transfer; expected = fragment.count; }
            // The running byte total is checked before writing, so the output never holds more
            // than maxBytes.
            if (!transfer.equals(fragment.transfer) || expected != fragment.count || output.size() + fragment.data.length > maxBytes) throw new IllegalArgumentException("Invalid fragment transfer");
            // For a count of 3, indexes 0 and 1 return null and index 2 returns all the bytes
            // collected.
            output.writeBytes(fragment.data); next++; return next == expected ? output.toByteArray() : null;
        }
    }

    /**
     * One slice of a wardrobe message. index is zero-based within count fragments, and all the
     * slices of one message share the transfer UUID.
     */
    public record Fragment(UUID transfer, int index, int count, byte[] data) implements CustomPacketPayload {
        public static final Type<Fragment> TYPE = new Type<>(Identifier.fromNamespaceAndPath(RaldeniaWardrobe.MODID, "main_v4"));
        /**
         * Wire order is the UUID, then index and count as varints, then the data array. Reading
         * caps the array at CHUNK bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Fragment> CODEC = StreamCodec.of((buffer, fragment) -> { buffer.writeUUID(fragment.transfer); buffer.writeVarInt(fragment.index); buffer.writeVarInt(fragment.count); buffer.writeByteArray(fragment.data); }, buffer -> new Fragment(buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(), buffer.readByteArray(CHUNK)));
        @Override public Type<Fragment> type() { return TYPE; }
    }
}
