/* Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter (the game can't be fetched here): only unlimitedHeap, which this mod
   calls; NbtIo charges the bytes it reads to it. */
package net.minecraft.nbt;

import java.io.IOException;

public final class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    void accountBytes(long bytes) throws IOException {
        if (bytes > quota - usage) throw new IOException("NBT data is larger than the allowed " + quota + " bytes");
        usage += bytes;
    }
}
