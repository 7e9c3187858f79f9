/* Stand-in for Minecraft's net.minecraft.client.gui.Font (the game can't be fetched here): a fixed-width font, 6 pixels per character, with the members this mod calls. */
package net.minecraft.client.gui;

public final class Font {
    private static final int CHAR_WIDTH = 6;

    public Font() {
    }

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }
}
