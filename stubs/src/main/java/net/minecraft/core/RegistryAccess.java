/* Stand-in for Minecraft's net.minecraft.core.RegistryAccess (the game can't be fetched here): only passed along by this mod. */
package net.minecraft.core;

public class RegistryAccess {
}
