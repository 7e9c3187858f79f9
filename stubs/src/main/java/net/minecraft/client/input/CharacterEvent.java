/* Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent (the game can't be fetched here): one typed character (a Unicode code point), which the focused text box inserts. */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
