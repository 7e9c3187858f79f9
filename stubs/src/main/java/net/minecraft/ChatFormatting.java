/* Stand-in for Minecraft's net.minecraft.ChatFormatting (the game can't be fetched here): the colours this mod uses. */
package net.minecraft;

public enum ChatFormatting {
    GRAY, GREEN, RED, YELLOW
}
