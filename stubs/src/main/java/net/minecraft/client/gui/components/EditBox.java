/* Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox (the game can't be fetched here): a one-line text field; while focused, typed characters are inserted at the cursor and Backspace/Delete/arrows/Home/End edit and move as in a plain text field. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    /** Text starts this many pixels in from the left edge. */
    private static final int TEXT_INSET = 4;
    /** The game's default limit for a text field. */
    private static final int MAX_LENGTH = 32;

    private final Font font;
    private String value = "";
    private int cursor;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    /** Cut to the maximum length; the cursor goes to the end. */
    public void setValue(String text) {
        value = text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) : text;
        cursor = value.length();
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() {
        return visible && active && isFocused();
    }

    /** Inserts at the cursor whatever of the text still fits under the maximum length. */
    private void insertText(String text) {
        int room = MAX_LENGTH - value.length();
        if (room <= 0) return;
        String inserted = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursor) + inserted + value.substring(cursor);
        cursor += inserted.length();
        onValueChange();
    }

    /** Removes the characters between the cursor and the position `offset` code points away. */
    private void deleteFromCursor(int offset) {
        int other = moveBy(cursor, offset);
        if (other == cursor) return;
        int start = Math.min(cursor, other), end = Math.max(cursor, other);
        value = value.substring(0, start) + value.substring(end);
        cursor = start;
        onValueChange();
    }

    private int moveBy(int position, int offset) {
        int moved = position;
        for (int i = 0; i < Math.abs(offset); i++) {
            if (offset < 0 && moved > 0) moved = value.offsetByCodePoints(moved, -1);
            if (offset > 0 && moved < value.length()) moved = value.offsetByCodePoints(moved, 1);
        }
        return moved;
    }

    /** Characters the game lets into text: no control characters and no section sign. */
    private static boolean isAllowed(int codepoint) {
        return codepoint >= ' ' && codepoint != 127 && codepoint != '\u00A7' && Character.isValidCodePoint(codepoint);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        if (!isAllowed(event.codepoint())) return false;
        insertText(new String(Character.toChars(event.codepoint())));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteFromCursor(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteFromCursor(1);
            case GLFW.GLFW_KEY_LEFT -> cursor = moveBy(cursor, -1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = moveBy(cursor, 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click puts the cursor at the character boundary left of the mouse. */
    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        double offset = event.x() - (getX() + TEXT_INSET);
        int position = 0;
        while (position < value.length()) {
            int next = value.offsetByCodePoints(position, 1);
            if (font.width(value.substring(0, next)) > offset) break;
            position = next;
        }
        cursor = position;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        int x = getX(), y = getY();
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        int textY = y + (height - 8) / 2;
        if (value.isEmpty() && !isFocused() && hint != null) {
            graphics.text(font, hint.getString(), x + TEXT_INSET, textY, 0xFF707070);
        } else {
            graphics.text(font, value, x + TEXT_INSET, textY, 0xFFE0E0E0);
        }
    }
}
