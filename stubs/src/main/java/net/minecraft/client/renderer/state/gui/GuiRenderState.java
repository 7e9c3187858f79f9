/* Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.GuiRenderState (the game can't be fetched here): collects the GUI elements submitted in one frame; the host reads them. */
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GuiRenderState {
    private final List<GuiElementRenderState> guiElements = new ArrayList<>();

    public void addGuiElement(GuiElementRenderState element) {
        guiElements.add(element);
    }

    /** Host-facing: the elements submitted so far, in order. */
    public List<GuiElementRenderState> guiElements() {
        return Collections.unmodifiableList(guiElements);
    }
}
