/* Part of the stand-in host (the game can't be fetched here): the in-process connection between the integrated server and the one
 * client. A payload sent either way is encoded with its registered codec, decoded again, and handed to the other side's global
 * receiver on that side's queue. Only the local client's player can receive payloads. */
package standin;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class LocalConnection {
    /** The running integrated server, or null. */
    static MinecraftServer server;

    private LocalConnection() {}

    public static boolean clientReceives(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Minecraft client = Minecraft.getInstance();
        return player != null && client.player != null && client.player.getUUID().equals(player.getUUID())
                && ClientPlayNetworking.receiver(type) != null;
    }

    public static boolean serverReceives(CustomPacketPayload.Type<?> type) {
        return server != null && Minecraft.getInstance().player != null && ServerPlayNetworking.receiver(type) != null;
    }

    public static <T extends CustomPacketPayload> void toClient(ServerPlayer player, T payload) {
        @SuppressWarnings("unchecked") CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        // Payloads for any player other than the local client's player, or for a type with no
        // client receiver, are silently dropped here, while the real game sends to each connected
        // player over that player's own connection.
        if (!clientReceives(player, type)) return;
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = codec(PayloadTypeRegistry.clientboundPlay(), type);
        byte[] bytes = encode(codec, payload, server.registryAccess());
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> { if (client.level != null) ClientPlayNetworking.receiver(type).receive(decode(codec, bytes, client.level.registryAccess()), new ClientPlayNetworking.Context(client)); });
    }

    public static <T extends CustomPacketPayload> void toServer(T payload) {
        @SuppressWarnings("unchecked") CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        if (!serverReceives(type)) throw new IllegalStateException("Not connected to a server that receives " + type.id());
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = codec(PayloadTypeRegistry.serverboundPlay(), type);
        Minecraft client = Minecraft.getInstance();
        byte[] bytes = encode(codec, payload, client.level.registryAccess());
        MinecraftServer target = server;
        ServerPlayer sender = target.getPlayerList().getPlayer(client.player.getUUID());
        if (sender == null) return;
        target.execute(() -> ServerPlayNetworking.receiver(type).receive(decode(codec, bytes, target.registryAccess()), new ServerPlayNetworking.Context(sender, target)));
    }

    private static <T extends CustomPacketPayload> StreamCodec<? super RegistryFriendlyByteBuf, T> codec(PayloadTypeRegistry registry, CustomPacketPayload.Type<T> type) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registry.codec(type);
        if (codec == null) throw new IllegalArgumentException("Unregistered payload type " + type.id());
        return codec;
    }

    private static <T> byte[] encode(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T payload, RegistryAccess access) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            codec.encode(buffer, payload);
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            buffer.release();
        }
    }

    private static <T> T decode(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, byte[] bytes, RegistryAccess access) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), access);
        try {
            T payload = codec.decode(buffer);
            if (buffer.isReadable()) throw new IllegalArgumentException("Payload " + payload + " left " + buffer.readableBytes() + " bytes unread");
            return payload;
        } finally {
            buffer.release();
        }
    }
}
