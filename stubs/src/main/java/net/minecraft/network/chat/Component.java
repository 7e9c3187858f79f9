/* Stand-in for Minecraft's net.minecraft.network.chat.Component (the game can't be fetched here): plain text chat components. */
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
