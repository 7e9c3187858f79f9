/* Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (the game can't be fetched here): only passed to command registration. */
package net.minecraft.commands;

public class CommandBuildContext {
}
