/* Stand-in for Minecraft's net.minecraft.client.gui.Gui (the game can't be fetched here): holds the open screen;
   only the members this mod calls, plus the host-settable GUI size. */
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    /** Host-settable: the scaled GUI size screens are laid out in. */
    public int guiWidth = 480;
    public int guiHeight = 270;

    private Screen screen;

    /** The old screen is told it was removed, then the new one (null closes) is laid out at the GUI size. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null) {
            old.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(guiWidth, guiHeight);
        }
    }

    public Screen screen() {
        return screen;
    }
}
