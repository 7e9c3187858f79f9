package com.raldenia.wardrobe.network;

import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

/**
 * The per-message context handed to the packet handlers: who sent it and where its work runs.
 */
public final class FabricNetworkEvent {
    private FabricNetworkEvent() {}

    public static final class Context {
        private final ServerPlayer sender;
        private final Executor executor;
        private boolean packetHandled;

        /**
         * The sender is null on the client. Work runs inline there and on the server thread for a
         * server player.
         */
        public Context(ServerPlayer sender, Executor executor) {
            this.sender = sender;
            this.executor = executor;
        }

        public ServerPlayer getSender() { return sender; }

        public void enqueueWork(Runnable work) { executor.execute(work); }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }
    }
}
