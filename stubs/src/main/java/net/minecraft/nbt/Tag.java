/* Stand-in for Minecraft's net.minecraft.nbt.Tag (the game can't be fetched here): the common type of all NBT values; NbtIo reads and writes them. */
package net.minecraft.nbt;

public interface Tag {
}
