/* Stand-in for Minecraft's net.minecraft.network.chat.ChatType (the game can't be fetched here): how a chat line is shown. */
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {}

    /** The chat type bound to the sender's name. */
    public record Bound(Component name) {
    }
}
