/* Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent (the game can't be fetched here): a mouse button press/release/drag at a GUI position; button 0 = left, 1 = right, 2 = middle. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
