/* Stand-in helper for Minecraft's numeric NBT tags (byte, short, int, long, float, double; ids 1-6), which this mod never names.
   Package-private: CompoundTag and NbtIo use it. */
package net.minecraft.nbt;

final class NumberTag implements Tag {
    final byte id;
    final Number value;

    NumberTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }
}
