/*
 * Defines the wardrobe's network messages as records, each carrying its fields with static encode
 * and decode methods that write and read them in one fixed order with length caps, plus a handle
 * method that queues its work through the context and marks the packet handled. Handlers that use
 * the sender act on that player through WardrobeService, then usually call sendLibrary to return a
 * fresh Library snapshot and call SkinSyncEvents so skin changes spread. Open, Library and
 * PlayerSkin have no sender check and pass their data to ClientPacketDispatch instead. Restoring
 * is a sequence: BeginRestore, any number of ImportSkin, then EndRestore, which alone sends the
 * library and syncs.
 */
package com.raldenia.wardrobe.network;

import com.raldenia.wardrobe.data.WardrobeData;
import com.raldenia.wardrobe.server.SkinSyncEvents;
import com.raldenia.wardrobe.server.WardrobeService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public final class WardrobePackets {
    private WardrobePackets() {}

    /**
     * Carries no fields, so encode writes nothing and decode just builds a new instance.
     */
    public record Open() {
        public static void encode(Open packet, FriendlyByteBuf buf) {}
        public static Open decode(FriendlyByteBuf buf) { return new Open(); }
        /**
         * The dispatch call is queued rather than run here, and the packet is marked handled at
         * once, before that queued work has run.
         */
        public static void handle(Open packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(ClientPacketDispatch::requestWardrobe);
            ctx.setPacketHandled(true);
        }
    }

    /**
     * The open flag is the only place a caller chooses the Library.open value; sendLibrary passes
     * it through unchanged.
     */
    public record Request(boolean open) {
        public static void encode(Request packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.open);
        }

        public static Request decode(FriendlyByteBuf buf) {
            return new Request(buf.readBoolean());
        }

        /**
         * The sender is read before queuing so the lambda captures it; with a null sender the
         * queued work does nothing. The order is fixed: mark ready, send the library, then call
         * syncAllTo and syncPlayer for the sender.
         */
        public static void handle(Request packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) {
                    WardrobeSessionRegistry.markReady(sender);
                    sendLibrary(sender, packet.open);
                    SkinSyncEvents.syncAllTo(sender);
                    SkinSyncEvents.syncPlayer(sender);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * One library item sent inside Library; it has no handler of its own, and write and read must
     * list the fields in the same order.
     */
    public record Entry(String id, String name, boolean slim, byte[] png, long updatedAt, boolean favorite,
                        String condition, String category) {
        static void write(Entry skin, FriendlyByteBuf buf) {
            buf.writeUtf(skin.id, 64);
            buf.writeUtf(skin.name, 48);
            buf.writeBoolean(skin.slim);
            buf.writeByteArray(skin.png);
            buf.writeLong(skin.updatedAt);
            buf.writeBoolean(skin.favorite);
            // A null condition goes out as "NONE" and a null category as "", so the reader never
            // sees null for either, and an empty category cannot be told apart from a null one.
            buf.writeUtf(skin.condition == null ? "NONE" : skin.condition, 32);
            buf.writeUtf(skin.category == null ? "" : skin.category, 48);
        }

        static Entry read(FriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so these reads happen in exactly
            // the order write used; the image bytes are capped at MAX_SKIN_BYTES.
            return new Entry(buf.readUtf(64), buf.readUtf(48), buf.readBoolean(), buf.readByteArray(WardrobeData.MAX_SKIN_BYTES), buf.readLong(),
                    buf.readBoolean(), buf.readUtf(32), buf.readUtf(48));
        }
    }

    /**
     * A full snapshot of one player's wardrobe: every entry, the category names, the selected id
     * and whether the client should open the screen.
     */
    public record Library(List<Entry> entries, List<String> categories, String selected, boolean open) {
        public static void encode(Library packet, FriendlyByteBuf buf) {
            // Counts go out as VarInts ahead of their items so decode knows how many to read.
            buf.writeVarInt(packet.entries.size());
            for (Entry skin : packet.entries) Entry.write(skin, buf);
            buf.writeVarInt(packet.categories.size());
            for (String category : packet.categories) buf.writeUtf(category, 48);
            buf.writeUtf(packet.selected, 64);
            buf.writeBoolean(packet.open);
        }

        public static Library decode(FriendlyByteBuf buf) {
            // Decode reads at most MAX_SKINS_PER_PLAYER entries and at most 32 categories,
            // whatever count was written; for example a written count of 5 reads 5 entries if the
            // limit is at least 5.
            int size = Math.min(WardrobeData.MAX_SKINS_PER_PLAYER, buf.readVarInt());
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < size; i++) entries.add(Entry.read(buf));
            int categorySize = Math.min(32, buf.readVarInt());
            List<String> categories = new ArrayList<>();
            for (int i = 0; i < categorySize; i++) categories.add(buf.readUtf(48));
            // Selected is read before open, matching encode, relying on left-to-right argument
            // evaluation.
            return new Library(entries, categories, buf.readUtf(64), buf.readBoolean());
        }

        public static void handle(Library packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> ClientPacketDispatch.receiveWardrobe(packet.entries, packet.categories, packet.selected, packet.open));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Carries a new skin from a client; the image is capped at MAX_SKIN_BYTES on decode.
     */
    public record Upload(String id, String name, boolean slim, byte[] png) {
        public static void encode(Upload packet, FriendlyByteBuf buf) {
            buf.writeUtf(packet.id, 64);
            buf.writeUtf(packet.name, 48);
            buf.writeBoolean(packet.slim);
            buf.writeByteArray(packet.png);
        }

        public static Upload decode(FriendlyByteBuf buf) {
            return new Upload(buf.readUtf(64), buf.readUtf(48), buf.readBoolean(), buf.readByteArray(WardrobeData.MAX_SKIN_BYTES));
        }

        /**
         * The image must pass validPng before WardrobeService.upload is called; an invalid image,
         * a null sender or a null result from upload leaves skin null and skips every following
         * step.
         */
        public static void handle(Upload packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) WardrobeSessionRegistry.markReady(sender);
                var skin = sender != null && SkinValidation.validPng(packet.png)
                        ? WardrobeService.upload(sender, packet.id, packet.name, packet.slim, packet.png)
                        : null;
                if (sender != null && skin != null) {
                    // Selects using the id on the returned skin rather than packet.id, then sends
                    // the library with open false and runs both the per-player and server-wide
                    // sync.
                    WardrobeService.select(sender, skin.id());
                    sendLibrary(sender, false);
                    SkinSyncEvents.syncPlayer(sender);
                    SkinSyncEvents.syncAll(sender.level().getServer());
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Same wire layout as Upload, but the handler replaces an existing skin rather than adding
     * one.
     */
    public record Update(String id, String name, boolean slim, byte[] png) {
        public static void encode(Update packet, FriendlyByteBuf buf) {
            buf.writeUtf(packet.id, 64);
            buf.writeUtf(packet.name, 48);
            buf.writeBoolean(packet.slim);
            buf.writeByteArray(packet.png);
        }

        public static Update decode(FriendlyByteBuf buf) {
            return new Update(buf.readUtf(64), buf.readUtf(48), buf.readBoolean(), buf.readByteArray(WardrobeData.MAX_SKIN_BYTES));
        }

        /**
         * Follows Upload's checks, but a successful update does not change the selection before
         * the library is resent and skins are synced.
         */
        public static void handle(Update packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) WardrobeSessionRegistry.markReady(sender);
                var skin = sender != null && SkinValidation.validPng(packet.png)
                        ? WardrobeService.update(sender, packet.id, packet.name, packet.slim, packet.png)
                        : null;
                if (sender != null && skin != null) {
                    sendLibrary(sender, false);
                    SkinSyncEvents.syncPlayer(sender);
                    SkinSyncEvents.syncAll(sender.level().getServer());
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record Rename(String id, String name) {
        public static void encode(Rename packet, FriendlyByteBuf buf) {
            buf.writeUtf(packet.id, 64);
            buf.writeUtf(packet.name, 48);
        }

        public static Rename decode(FriendlyByteBuf buf) {
            return new Rename(buf.readUtf(64), buf.readUtf(48));
        }

        /**
         * The library is resent whatever rename does, since its result is not checked, and no skin
         * sync is triggered.
         */
        public static void handle(Rename packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) {
                    WardrobeSessionRegistry.markReady(sender);
                    WardrobeService.rename(sender, packet.id, packet.name);
                    sendLibrary(sender, false);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record Delete(String id) {
        public static void encode(Delete packet, FriendlyByteBuf buf) {
            buf.writeUtf(packet.id, 64);
        }

        public static Delete decode(FriendlyByteBuf buf) {
            return new Delete(buf.readUtf(64));
        }

        /**
         * After deleting, the library goes back to the sender and syncAll runs for the whole
         * server, but syncPlayer is not called.
         */
        public static void handle(Delete packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) {
                    WardrobeSessionRegistry.markReady(sender);
                    WardrobeService.delete(sender, packet.id);
                    sendLibrary(sender, false);
                    SkinSyncEvents.syncAll(sender.level().getServer());
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record Select(String id) {
        public static void encode(Select packet, FriendlyByteBuf buf) {
            buf.writeUtf(packet.id, 64);
        }

        public static Select decode(FriendlyByteBuf buf) {
            return new Select(buf.readUtf(64));
        }

        /**
         * select returns a boolean; only on true are the library resent and both syncs run, so a
         * failed select sends nothing back.
         */
        public static void handle(Select packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) WardrobeSessionRegistry.markReady(sender);
                if (sender != null && WardrobeService.select(sender, packet.id)) {
                    sendLibrary(sender, false);
                    SkinSyncEvents.syncPlayer(sender);
                    SkinSyncEvents.syncAll(sender.level().getServer());
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record Favorite(String id) {
        public static void encode(Favorite packet, FriendlyByteBuf buf) {
            buf.writeUtf(packet.id, 64);
        }

        public static Favorite decode(FriendlyByteBuf buf) {
            return new Favorite(buf.readUtf(64));
        }

        /**
         * Only the library is resent; favorites trigger no skin sync.
         */
        public static void handle(Favorite packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) {
                    WardrobeSessionRegistry.markReady(sender);
                    WardrobeService.favorite(sender, packet.id);
                    sendLibrary(sender, false);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record Condition(String id, String condition) {
        public static void encode(Condition packet, FriendlyByteBuf buf) {
            buf.writeUtf(packet.id, 64);
            buf.writeUtf(packet.condition, 32);
        }

        public static Condition decode(FriendlyByteBuf buf) {
            return new Condition(buf.readUtf(64), buf.readUtf(32));
        }

        /**
         * Library and server-wide sync happen only when condition returns true.
         */
        public static void handle(Condition packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) {
                    WardrobeSessionRegistry.markReady(sender);
                    if (WardrobeService.condition(sender, packet.id, packet.condition)) {
                        sendLibrary(sender, false);
                        SkinSyncEvents.syncAll(sender.level().getServer());
                    }
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record AddCategory(String name) {
        public static void encode(AddCategory packet, FriendlyByteBuf buf) {
            buf.writeUtf(packet.name, 48);
        }

        public static AddCategory decode(FriendlyByteBuf buf) {
            return new AddCategory(buf.readUtf(48));
        }

        /**
         * This handler and the two category handlers below do not call markReady; they only change
         * categories and resend the library.
         */
        public static void handle(AddCategory packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) {
                    WardrobeService.addCategory(sender, packet.name);
                    sendLibrary(sender, false);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record DeleteCategory(String name) {
        public static void encode(DeleteCategory packet, FriendlyByteBuf buf) {
            buf.writeUtf(packet.name, 48);
        }

        public static DeleteCategory decode(FriendlyByteBuf buf) {
            return new DeleteCategory(buf.readUtf(48));
        }

        public static void handle(DeleteCategory packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) {
                    WardrobeService.deleteCategory(sender, packet.name);
                    sendLibrary(sender, false);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record SetCategory(String id, String category) {
        public static void encode(SetCategory packet, FriendlyByteBuf buf) {
            buf.writeUtf(packet.id, 64);
            buf.writeUtf(packet.category, 48);
        }

        public static SetCategory decode(FriendlyByteBuf buf) {
            return new SetCategory(buf.readUtf(64), buf.readUtf(48));
        }

        /**
         * The library is resent regardless of what setCategory does with the id or category.
         */
        public static void handle(SetCategory packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) {
                    WardrobeService.setCategory(sender, packet.id, packet.category);
                    sendLibrary(sender, false);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Opens a restore sequence; with replace true the sender's wardrobe is cleared first, with
     * replace false nothing else happens here.
     */
    public record BeginRestore(boolean replace) {
        public static void encode(BeginRestore packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.replace);
        }

        public static BeginRestore decode(FriendlyByteBuf buf) {
            return new BeginRestore(buf.readBoolean());
        }

        public static void handle(BeginRestore packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) {
                    WardrobeSessionRegistry.markReady(sender);
                    if (packet.replace) WardrobeService.clearForRestore(sender);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * One skin of a restore, carrying every stored field plus whether it should become the
     * selected skin.
     */
    public record ImportSkin(String id, String name, boolean slim, byte[] png, long updatedAt, boolean favorite,
                             String condition, String category, boolean selected) {
        public static void encode(ImportSkin packet, FriendlyByteBuf buf) {
            buf.writeUtf(packet.id, 64);
            buf.writeUtf(packet.name, 48);
            buf.writeBoolean(packet.slim);
            buf.writeByteArray(packet.png);
            buf.writeLong(packet.updatedAt);
            buf.writeBoolean(packet.favorite);
            buf.writeUtf(packet.condition, 32);
            // A null category is sent as "", as in Entry; condition is written as given.
            buf.writeUtf(packet.category == null ? "" : packet.category, 48);
            buf.writeBoolean(packet.selected);
        }

        public static ImportSkin decode(FriendlyByteBuf buf) {
            return new ImportSkin(buf.readUtf(64), buf.readUtf(48), buf.readBoolean(), buf.readByteArray(WardrobeData.MAX_SKIN_BYTES),
                    buf.readLong(), buf.readBoolean(), buf.readUtf(32), buf.readUtf(48), buf.readBoolean());
        }

        /**
         * Images failing validPng are dropped without notice; no library or sync is sent per
         * import, so a batch ends with a single refresh from EndRestore.
         */
        public static void handle(ImportSkin packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null && SkinValidation.validPng(packet.png)) {
                    WardrobeService.importSkin(sender, packet.id, packet.name, packet.slim, packet.png,
                            packet.updatedAt, packet.favorite, packet.condition, packet.category, packet.selected);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record EndRestore() {
        public static void encode(EndRestore packet, FriendlyByteBuf buf) {}
        public static EndRestore decode(FriendlyByteBuf buf) { return new EndRestore(); }

        /**
         * Closes a restore: sends the library with open false, then the per-player and server-wide
         * syncs, once for the whole batch.
         */
        public static void handle(EndRestore packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            var sender = ctx.getSender();
            ctx.enqueueWork(() -> {
                if (sender != null) {
                    sendLibrary(sender, false);
                    SkinSyncEvents.syncPlayer(sender);
                    SkinSyncEvents.syncAll(sender.level().getServer());
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Carries one player's current skin to a client, keyed by UUID, with an optional url.
     */
    public record PlayerSkin(UUID player, String playerName, String id, boolean slim, byte[] png, String url, long updatedAt) {
        public static void encode(PlayerSkin packet, FriendlyByteBuf buf) {
            buf.writeUUID(packet.player);
            // Null playerName and url are written as "", so the receiver sees "" rather than null;
            // the id cap here is 128, wider than the 64 used elsewhere, and url allows 512.
            buf.writeUtf(packet.playerName == null ? "" : packet.playerName, 64);
            buf.writeUtf(packet.id, 128);
            buf.writeBoolean(packet.slim);
            buf.writeByteArray(packet.png);
            buf.writeUtf(packet.url == null ? "" : packet.url, 512);
            buf.writeLong(packet.updatedAt);
        }

        public static PlayerSkin decode(FriendlyByteBuf buf) {
            return new PlayerSkin(buf.readUUID(), buf.readUtf(64), buf.readUtf(128), buf.readBoolean(),
                    buf.readByteArray(WardrobeData.MAX_SKIN_BYTES), buf.readUtf(512), buf.readLong());
        }

        /**
         * Like Library, the handler does not look at the sender and hands every field to
         * ClientPacketDispatch in queued work.
         */
        public static void handle(PlayerSkin packet, Supplier<FabricNetworkEvent.Context> context) {
            FabricNetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> ClientPacketDispatch.receivePlayerSkin(packet.player, packet.playerName, packet.id, packet.slim, packet.png, packet.url, packet.updatedAt));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Copies each skin from WardrobeService.list into an Entry, adds the categories and selected
     * id, and sends the result to this player only. Request passes its own open flag; every other
     * handler here passes false.
     */
    public static void sendLibrary(ServerPlayer player, boolean open) {
        List<Entry> entries = new ArrayList<>();
        for (var skin : WardrobeService.list(player)) {
            entries.add(new Entry(skin.id(), skin.name(), skin.slim(), skin.png(), skin.updatedAt(),
                    skin.favorite(), skin.condition(), skin.category()));
        }
        WardrobePacketSender.sendTo(player, new Library(entries, WardrobeService.categories(player), WardrobeService.selected(player), open));
    }

    /**
     * The check is run on the server in Upload, Update and ImportSkin before any image reaches
     * WardrobeService.
     */
    static final class SkinValidation {
        // Checks the PNG signature and reads width and height from the IHDR chunk.
        static boolean validPng(byte[] png) {
            // The minimum of 24 bytes guarantees indices 16 to 23 exist for the width and height
            // reads; the upper cap matches the decode cap.
            if (png == null || png.length < 24 || png.length > WardrobeData.MAX_SKIN_BYTES) return false;
            if ((png[0] & 0xff) != 137 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') return false;
            // Width and height are read as big-endian ints from offsets 16 and 20; for example
            // bytes 00 00 00 40 give 64, so a 64 by 32 image has height bytes 00 00 00 20.
            int width = ((png[16] & 0xff) << 24) | ((png[17] & 0xff) << 16) | ((png[18] & 0xff) << 8) | (png[19] & 0xff);
            int height = ((png[20] & 0xff) << 24) | ((png[21] & 0xff) << 16) | ((png[22] & 0xff) << 8) | (png[23] & 0xff);
            // Only 64 by 64 and 64 by 32 images are accepted; any other size, such as 128 by 128,
            // returns false.
            return width == 64 && (height == 64 || height == 32);
        }
    }
}
