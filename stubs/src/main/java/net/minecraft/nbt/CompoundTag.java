/* Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (the game can't be fetched here): only the members this mod calls,
   plus putInt for the stand-in saved-data storage (it writes the file's "DataVersion"). */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;

public final class CompoundTag implements Tag {
    /** Passes a compound through unchanged; anything else is not a compound and fails. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public CompoundTag decode(Object input) {
            if (input instanceof CompoundTag compound) return compound;
            // A non-compound input throws here; the game's codec returns an error result instead.
            throw new IllegalArgumentException("Not a compound tag: " + input);
        }

        @Override
        public Object encode(CompoundTag value) {
            return value;
        }
    };

    /**
     * Insertion-ordered, so keySet and saved files list keys in the order they were put; the
     * game's compound uses a hash map with no such order.
     */
    final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> keySet() {
        return tags.keySet();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void put(String key, Tag tag) {
        tags.put(key, tag);
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, new NumberTag(NbtIo.BYTE, (byte) (value ? 1 : 0)));
    }

    public void putInt(String key, int value) {
        tags.put(key, new NumberTag(NbtIo.INT, value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new NumberTag(NbtIo.LONG, value));
    }

    public void putByteArray(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag list ? list : new ListTag();
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag string ? string.value : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tags.get(key) instanceof NumberTag number ? number.value.byteValue() != 0 : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return tags.get(key) instanceof NumberTag number ? number.value.longValue() : fallback;
    }

    public Optional<byte[]> getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag array ? Optional.of(array.data) : Optional.empty();
    }
}
