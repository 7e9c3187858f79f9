/* Stand-in for Minecraft's net.minecraft.network.chat.Style (the game can't be fetched here): a text colour or formatting. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting formatting, Integer color) {
    public static final Style EMPTY = new Style(null, null);

    public Style withColor(int rgb) {
        return new Style(formatting, rgb);
    }

    Style withFormatting(ChatFormatting value) {
        return new Style(value, color);
    }
}
