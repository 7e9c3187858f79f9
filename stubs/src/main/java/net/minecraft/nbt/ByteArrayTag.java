/* Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag (NBT id 7), which this mod never names. Package-private: CompoundTag and NbtIo use it. */
package net.minecraft.nbt;

final class ByteArrayTag implements Tag {
    final byte[] data;

    ByteArrayTag(byte[] data) {
        this.data = data;
    }
}
