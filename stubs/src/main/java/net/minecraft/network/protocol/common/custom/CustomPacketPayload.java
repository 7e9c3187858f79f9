/* Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload (the game can't be fetched here):
 * a payload named by its type. */
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
