/* Stand-in helper for Minecraft's IntArrayTag (id 11) and LongArrayTag (id 12), which this mod never names.
   Package-private: NbtIo reads them so files holding them load and are written back unchanged. */
package net.minecraft.nbt;

final class WideArrayTag implements Tag {
    final byte id;
    final long[] values;

    WideArrayTag(byte id, long[] values) {
        this.id = id;
        this.values = values;
    }
}
