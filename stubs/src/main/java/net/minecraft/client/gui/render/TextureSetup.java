/* Stand-in for Minecraft's net.minecraft.client.gui.render.TextureSetup (the game can't be fetched here): only the untextured setup this mod uses. */
package net.minecraft.client.gui.render;

public final class TextureSetup {
    private static final TextureSetup NO_TEXTURE = new TextureSetup();

    private TextureSetup() {
    }

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }
}
