/* Stand-in for Minecraft's net.minecraft.client.input.KeyEvent (the game can't be fetched here): a key press; key is a GLFW key code (org.lwjgl.glfw.GLFW.GLFW_KEY_*). */
package net.minecraft.client.input;

public record KeyEvent(int key) {
}
