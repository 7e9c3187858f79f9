/* Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (the game can't be fetched here): text with a style. */
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    /**
     * Keeps only the last formatting given; in Minecraft, bold then red keeps both.
     */
    public MutableComponent withStyle(ChatFormatting formatting) {
        style = style.withFormatting(formatting);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
