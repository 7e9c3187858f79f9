/* Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage (the game can't be fetched here):
   computeIfAbsent, which this mod calls, and the constructor and saveAll the stand-in server uses. Each saved data lives in
   <dataFolder>/<namespace>/<path>.dat, a gzip'd NBT compound holding the encoded value under "data" and an int "DataVersion". */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    /** The data version written into every file (the stand-in game's own number). */
    private static final int DATA_VERSION = 1;

    private final Path dataFolder;
    private final Map<Identifier, Loaded<?>> loaded = new LinkedHashMap<>();

    private record Loaded<T extends SavedData>(SavedDataType<T> type, T value) {
        void save(Path file) throws IOException {
            Object encoded = type.codec().encode(value);
            if (!(encoded instanceof Tag tag)) throw new IOException("Codec of " + type.id() + " did not produce an NBT tag");
            CompoundTag root = new CompoundTag();
            root.put("data", tag);
            root.putInt("DataVersion", DATA_VERSION);
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        }
    }

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /**
     * The instance already loaded under the type's id, else the one read from its file through the type's codec, else a
     * fresh one from the type's constructor. A file that exists but can't be read fails, rather than being replaced.
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Loaded<?> existing = loaded.get(type.id());
        if (existing != null) return (T) existing.value();
        Path file = fileOf(type.id());
        T value;
        if (Files.exists(file)) {
            try {
                value = type.codec().decode(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("data"));
            } catch (IOException exception) {
                throw new UncheckedIOException("Could not read saved data " + type.id() + " from " + file, exception);
            }
        } else {
            value = type.constructor().get();
        }
        loaded.put(type.id(), new Loaded<>(type, value));
        return value;
    }

    /** Writes every loaded data that is dirty to its file (creating folders) and clears its dirty flag. */
    public void saveAll() {
        for (Map.Entry<Identifier, Loaded<?>> entry : loaded.entrySet()) {
            Loaded<?> data = entry.getValue();
            if (!data.value().isDirty()) continue;
            Path file = fileOf(entry.getKey());
            try {
                data.save(file);
            } catch (IOException exception) {
                throw new UncheckedIOException("Could not save saved data " + entry.getKey() + " to " + file, exception);
            }
            data.value().setDirty(false);
        }
    }

    private Path fileOf(Identifier id) {
        return dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }
}
