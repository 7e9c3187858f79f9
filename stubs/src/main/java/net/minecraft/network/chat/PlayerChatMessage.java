/* Stand-in for Minecraft's net.minecraft.network.chat.PlayerChatMessage (the game can't be fetched here): a chat line's text. */
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {
}
