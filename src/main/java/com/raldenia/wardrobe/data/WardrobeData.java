/*
 * Keeps a per-player wardrobe inside the world's saved data: skin images with display metadata,
 * separate part images, the currently worn skin id and a list of category names. get fetches the
 * single instance from overworld storage, and when storage has none it migrates an older .dat file
 * through load. load and saveLegacy convert the four owner-keyed maps to and from NBT sections
 * named Owners, Parts, Selected and Categories. Records are immutable, so each edit puts a
 * replacement into the map and marks the data dirty. effective combines conditional skins with the
 * manual selection to decide what a player wears.
 */
package com.raldenia.wardrobe.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The library methods from getSkins onward are synchronized on this instance, so they see the four
 * maps in a consistent state. load and saveLegacy are not synchronized.
 */
public final class WardrobeData extends SavedData {
    private static final String DATA_NAME = "anikowardrobe_data";
    /**
     * 128 * 1024 = 131072 bytes is the upper bound for one PNG. Part images use the same bound,
     * and valid() also applies it to records read from NBT.
     */
    public static final int MAX_SKIN_BYTES = 128 * 1024;
    public static final int MAX_SKINS_PER_PLAYER = 64;
    public static final int MAX_PARTS_PER_PLAYER = 128;
    /**
     * Outer key is the owner. Inner maps are keyed by record id and keep insertion order, which
     * saveLegacy writes out and getParts returns unsorted.
     */
    private final Map<UUID, LinkedHashMap<String, SkinRecord>> skins = new HashMap<>();
    private final Map<UUID, LinkedHashMap<String, PartRecord>> parts = new HashMap<>();
    /**
     * Holds a skin id per owner, not a record. The id can outlive its skin only until deleteSkin
     * removes it, and selected() also re-checks it on every read.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    private final Map<UUID, LinkedHashSet<String>> categories = new HashMap<>();

    public static WardrobeData get(MinecraftServer server) {
        // The factory lambda runs only when storage has no entry under this name. After that, the
        // codec turns stored NBT into an instance through load and writes it back through
        // saveLegacy.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedDataType<>(Identifier.withDefaultNamespace(DATA_NAME), () -> loadLegacyFile(server), CompoundTag.CODEC.xmap(WardrobeData::load, data -> data.saveLegacy(new CompoundTag())), null));
    }

    private static WardrobeData loadLegacyFile(MinecraftServer server) {
        // Resolves to <world root>/data/anikowardrobe_data.dat. If the file is missing, an empty
        // wardrobe is returned instead of an error.
        Path path = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(DATA_NAME + ".dat");
        if (!Files.exists(path)) return new WardrobeData();
        try {
            // The older file wraps the payload in a "data" compound, so only that child is passed
            // to load.
            WardrobeData data = load(NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("data"));
            // Marks the migrated data dirty so storage writes it in the current format even if
            // nothing is edited afterwards.
            data.setDirty();
            return data;
        } catch (IOException exception) {
            // Read failures are rethrown unchecked because the supplier passed to SavedDataType
            // cannot throw IOException.
            throw new UncheckedIOException("Could not migrate wardrobe data from " + path, exception);
        }
    }

    /**
     * Each of the four sections is parsed on its own. A key that is not a UUID, or any other
     * exception while reading one owner, skips only that owner and leaves the others loaded.
     */
    public static WardrobeData load(CompoundTag compound) {
        WardrobeData data = new WardrobeData();
        CompoundTag owners = compound.getCompoundOrEmpty("Owners");
        for (String ownerId : owners.keySet()) {
            try {
                UUID owner = UUID.fromString(ownerId);
                CompoundTag ownerSkins = owners.getCompoundOrEmpty(ownerId);
                LinkedHashMap<String, SkinRecord> ownerMap = new LinkedHashMap<>();
                for (String skinId : ownerSkins.keySet()) {
                    // Skins are keyed by the Id stored inside the tag, not by the tag's key.
                    // Records failing valid() are dropped, for example those with a blank id or
                    // empty image bytes.
                    SkinRecord record = SkinRecord.fromTag(ownerSkins.getCompoundOrEmpty(skinId));
                    if (record.valid()) ownerMap.put(record.id(), record);
                }
                // Owners left with no valid skins are not stored, so a later get on that owner
                // takes the default-map path.
                if (!ownerMap.isEmpty()) data.skins.put(owner, ownerMap);
            } catch (Exception ignored) {
            }
        }
        CompoundTag partsRoot = compound.getCompoundOrEmpty("Parts");
        for (String ownerId : partsRoot.keySet()) {
            try {
                UUID owner = UUID.fromString(ownerId);
                CompoundTag ownerParts = partsRoot.getCompoundOrEmpty(ownerId);
                LinkedHashMap<String, PartRecord> ownerMap = new LinkedHashMap<>();
                for (String partId : ownerParts.keySet()) {
                    PartRecord record = PartRecord.fromTag(ownerParts.getCompoundOrEmpty(partId));
                    if (record.valid()) ownerMap.put(record.id(), record);
                }
                if (!ownerMap.isEmpty()) data.parts.put(owner, ownerMap);
            } catch (Exception ignored) {
            }
        }
        CompoundTag selectedRoot = compound.getCompoundOrEmpty("Selected");
        for (String ownerId : selectedRoot.keySet()) {
            try {
                UUID owner = UUID.fromString(ownerId);
                String selectedId = selectedRoot.getStringOr(ownerId, "");
                // Blank selections are skipped. An id that no longer matches a skin is still kept
                // here, and selected() filters it out on read.
                if (!selectedId.isBlank()) data.selected.put(owner, selectedId);
            } catch (Exception ignored) {
            }
        }
        CompoundTag categoriesRoot = compound.getCompoundOrEmpty("Categories");
        for (String ownerId : categoriesRoot.keySet()) {
            try {
                UUID owner = UUID.fromString(ownerId);
                LinkedHashSet<String> names = new LinkedHashSet<>();
                ListTag list = categoriesRoot.getListOrEmpty(ownerId);
                for (int i = 0; i < list.size(); i++) {
                    String name = list.getStringOr(i, "");
                    // Blank names are dropped. The LinkedHashSet removes exact duplicates but
                    // keeps the first-seen order.
                    if (!name.isBlank()) names.add(name);
                }
                if (!names.isEmpty()) data.categories.put(owner, names);
            } catch (Exception ignored) {
            }
        }
        return data;
    }

    /**
     * Writes into the caller's compound and returns it. Each owner map becomes a sub-compound or
     * list keyed by the owner UUID's string form, which is the form load parses back.
     */
    public CompoundTag saveLegacy(CompoundTag compound) {
        CompoundTag owners = new CompoundTag();
        skins.forEach((owner, ownerSkins) -> {
            CompoundTag ownerTag = new CompoundTag();
            ownerSkins.forEach((id, skin) -> ownerTag.put(id, skin.toTag()));
            owners.put(owner.toString(), ownerTag);
        });
        compound.put("Owners", owners);

        CompoundTag partsRoot = new CompoundTag();
        parts.forEach((owner, ownerParts) -> {
            CompoundTag ownerTag = new CompoundTag();
            ownerParts.forEach((id, part) -> ownerTag.put(id, part.toTag()));
            partsRoot.put(owner.toString(), ownerTag);
        });
        compound.put("Parts", partsRoot);

        CompoundTag selectedRoot = new CompoundTag();
        selected.forEach((owner, skinId) -> {
            // Null or blank ids are left out, so load never has to handle them.
            if (skinId != null && !skinId.isBlank()) selectedRoot.putString(owner.toString(), skinId);
        });
        compound.put("Selected", selectedRoot);

        CompoundTag categoriesRoot = new CompoundTag();
        categories.forEach((owner, names) -> {
            ListTag list = new ListTag();
            for (String name : names) list.add(StringTag.valueOf(name));
            categoriesRoot.put(owner.toString(), list);
        });
        compound.put("Categories", categoriesRoot);
        return compound;
    }

    public synchronized Collection<SkinRecord> getSkins(UUID owner) {
        // Favorites come first because Boolean order puts false before true and reversed() flips
        // it. Within each group, newest updatedAt comes first. For example, favorite A at 100,
        // plain B at 300 and favorite C at 200 sort as C, A, B. The result is an unmodifiable
        // snapshot list.
        return skins.getOrDefault(owner, new LinkedHashMap<>()).values().stream()
                .sorted(Comparator.comparing(SkinRecord::favorite).reversed()
                        .thenComparing(Comparator.comparingLong(SkinRecord::updatedAt).reversed()))
                .toList();
    }

    public synchronized SkinRecord getSkin(UUID owner, String skinId) {
        // Null arguments return null instead of reaching the maps, so the mutators below can use
        // getSkin as their only existence check.
        if (owner == null || skinId == null) return null;
        return skins.getOrDefault(owner, new LinkedHashMap<>()).get(skinId);
    }

    public synchronized SkinRecord putSkin(UUID owner, String requestedId, String name, boolean slim, byte[] pngBytes) {
        // Returns null for a missing owner or for empty or oversized bytes. Nothing is created in
        // that case.
        if (owner == null || pngBytes == null || pngBytes.length == 0 || pngBytes.length > MAX_SKIN_BYTES) return null;
        LinkedHashMap<String, SkinRecord> ownerSkins = skins.computeIfAbsent(owner, ignored -> new LinkedHashMap<>());
        String id = sanitizeId(requestedId);
        // An id made only of disallowed characters, such as "!!", sanitizes to blank and is
        // replaced by a random UUID.
        if (id.isBlank()) id = UUID.randomUUID().toString();
        while (ownerSkins.containsKey(id)) id = UUID.randomUUID().toString(); // never overwrite silently
        // The quota check comes after the owner map is created. An owner already holding 64 skins
        // gets null and the map is left unchanged.
        if (ownerSkins.size() >= MAX_SKINS_PER_PLAYER) return null;
        // New skins start unfavorited, with no condition and no category. The bytes are cloned
        // here and again in the record constructor, so the caller's array is never shared.
        SkinRecord record = new SkinRecord(id, sanitizeName(name), slim, pngBytes.clone(), System.currentTimeMillis(), false, Condition.NONE, "");
        ownerSkins.put(id, record);
        setDirty();
        return record;
    }

    public synchronized SkinRecord updateSkin(UUID owner, String skinId, String name, boolean slim, byte[] pngBytes) {
        if (owner == null || skinId == null || pngBytes == null || pngBytes.length == 0 || pngBytes.length > MAX_SKIN_BYTES) return null;
        SkinRecord existing = getSkin(owner, skinId);
        if (existing == null) return null;
        // Replaces name, model flag, image and timestamp, but keeps favorite, condition and
        // category. The timestamp refresh moves the skin up in getSkins.
        SkinRecord updated = new SkinRecord(existing.id(), sanitizeName(name), slim, pngBytes.clone(), System.currentTimeMillis(), existing.favorite(), existing.condition(), existing.category());
        // skins.get(owner) cannot be null here, because getSkin just found the record under that
        // owner.
        skins.get(owner).put(skinId, updated);
        setDirty();
        return updated;
    }

    public synchronized SkinRecord copySkin(UUID source, UUID destination, String skinId) {
        SkinRecord original = getSkin(source, skinId);
        if (original == null) return null;
        // The copy gets a fresh random id, so the source id never constrains the destination. Only
        // name, model flag and image carry over; metadata resets as in putSkin, and the
        // destination's 64-skin quota applies.
        String newId = UUID.randomUUID().toString();
        return putSkin(destination, newId, original.name(), original.slim(), original.pngBytes());
    }

    public synchronized boolean renameSkin(UUID owner, String skinId, String name) {
        SkinRecord existing = getSkin(owner, skinId);
        if (existing == null) return false;
        // Keeps updatedAt, so a rename does not change the skin's position in getSkins.
        skins.get(owner).put(skinId, existing.withName(sanitizeName(name)));
        setDirty();
        return true;
    }

    public synchronized boolean toggleFavorite(UUID owner, String skinId) {
        SkinRecord existing = getSkin(owner, skinId);
        if (existing == null) return false;
        skins.get(owner).put(skinId, existing.withFavorite(!existing.favorite()));
        setDirty();
        return true;
    }

    public synchronized boolean setCondition(UUID owner, String skinId, Condition condition) {
        SkinRecord existing = getSkin(owner, skinId);
        if (existing == null) return false;
        // A null condition is stored as NONE, which matchingConditional never selects.
        skins.get(owner).put(skinId, existing.withCondition(condition == null ? Condition.NONE : condition));
        setDirty();
        return true;
    }

    public synchronized List<String> getCategories(UUID owner) {
        // Returns an immutable copy in insertion order, so callers cannot change the stored set.
        return List.copyOf(categories.getOrDefault(owner, new LinkedHashSet<>()));
    }

    public synchronized boolean addCategory(UUID owner, String name) {
        // The blank check runs before sanitizing, because sanitizeName would turn a blank name
        // into "Skin" and silently add that category.
        if (owner == null || name == null || name.trim().isBlank()) return false;
        String clean = sanitizeName(name);
        LinkedHashSet<String> names = categories.computeIfAbsent(owner, k -> new LinkedHashSet<>());
        // At most 32 categories per owner. Duplicates are rejected ignoring case, so "Work" blocks
        // "work".
        if (names.size() >= 32 || names.stream().anyMatch(existing -> existing.equalsIgnoreCase(clean))) return false;
        names.add(clean);
        setDirty();
        return true;
    }

    public synchronized boolean deleteCategory(UUID owner, String name) {
        LinkedHashSet<String> names = categories.get(owner);
        // Removal uses exact case, unlike the duplicate check in addCategory.
        if (names == null || !names.remove(name)) return false;
        if (names.isEmpty()) categories.remove(owner);
        LinkedHashMap<String, SkinRecord> ownerSkins = skins.get(owner);
        if (ownerSkins != null) {
            // Skins in the deleted category become uncategorized. category() is never null because
            // the record constructor defaults it to "", so equals is safe.
            ownerSkins.replaceAll((id, skin) -> skin.category().equals(name) ? skin.withCategory("") : skin);
        }
        setDirty();
        return true;
    }

    public synchronized boolean setCategory(UUID owner, String skinId, String category) {
        SkinRecord existing = getSkin(owner, skinId);
        if (existing == null) return false;
        String categoryName = category == null ? "" : category;
        // A null or blank category clears the skin's category. Any other name must already exist
        // with exact case, or the call returns false and nothing changes.
        if (!categoryName.isBlank() && !categories.getOrDefault(owner, new LinkedHashSet<>()).contains(categoryName)) return false;
        skins.get(owner).put(skinId, existing.withCategory(categoryName));
        setDirty();
        return true;
    }

    public synchronized SkinRecord matchingConditional(UUID owner, float health, long gameTime) {
        SkinRecord best = null;
        // Iterates in getSkins order, and only a strictly higher priority replaces the current
        // pick. Ties therefore go to the favorite or newest skin.
        for (SkinRecord skin : getSkins(owner)) {
            if (!skin.condition().matches(health, gameTime)) continue;
            // Example: at health 0.2, HEALTH_BELOW_50 (priority 2) and HEALTH_BELOW_25 (priority
            // 3) both match, and the HEALTH_BELOW_25 skin wins. DAY and NIGHT share priority 1 but
            // never match together.
            if (best == null || skin.condition().priority > best.condition().priority) best = skin;
        }
        return best;
    }

    public synchronized boolean deleteSkin(UUID owner, String skinId) {
        LinkedHashMap<String, SkinRecord> ownerSkins = skins.get(owner);
        // A null owner or id just misses the map and returns false, so the equals call below
        // always has a non-null skinId.
        if (ownerSkins == null || ownerSkins.remove(skinId) == null) return false;
        if (ownerSkins.isEmpty()) skins.remove(owner);
        // Drops the selection when it pointed at the deleted skin, so no stale id is saved.
        if (skinId.equals(selected.get(owner))) selected.remove(owner);
        setDirty();
        return true;
    }

    public synchronized boolean select(UUID owner, String skinId) {
        // Only ids of skins that exist can be selected.
        if (owner == null || skinId == null || getSkin(owner, skinId) == null) return false;
        selected.put(owner, skinId);
        setDirty();
        return true;
    }

    public synchronized void clearSelection(UUID owner) {
        if (owner != null && selected.remove(owner) != null) setDirty();
    }

    public synchronized String selected(UUID owner) {
        if (owner == null) return "";
        String id = selected.getOrDefault(owner, "");
        // Returns "" when nothing is selected or the stored id no longer names a skin.
        return getSkin(owner, id) == null ? "" : id;
    }

    public synchronized SkinRecord effective(UUID owner, float health, long gameTime) {
        SkinRecord conditional = matchingConditional(owner, health, gameTime);
        // A matching conditional skin overrides the manual selection. With neither, the result is
        // null, because stored skin ids are never blank.
        if (conditional != null) return conditional;
        return getSkin(owner, selected(owner));
    }

    public synchronized Collection<PartRecord> getParts(UUID owner) {
        // Returns insertion order with no sorting, unlike getSkins.
        return List.copyOf(parts.getOrDefault(owner, new LinkedHashMap<>()).values());
    }

    /** Wipes every library entry, worn selection and category index for one account. */
    public synchronized void clearOwner(UUID owner) {
        if (owner == null) return;
        // The non-short-circuit |= makes all four removals run even after one succeeds, and
        // setDirty is called only if at least one entry existed.
        boolean changed = skins.remove(owner) != null;
        changed |= parts.remove(owner) != null;
        changed |= selected.remove(owner) != null;
        changed |= categories.remove(owner) != null;
        if (changed) setDirty();
    }

    /**
     * Inserts a fully formed skin record: preserves the supplied
     * timestamp/favorite/condition/category metadata and optionally selects it, while still
     * enforcing the normal id-collision and per-player quotas.
     */
    public synchronized SkinRecord importSkin(UUID owner, String requestedId, String name, boolean slim, byte[] pngBytes,
                                              long updatedAt, boolean favorite, Condition condition, String category, boolean select) {
        if (owner == null || pngBytes == null || pngBytes.length == 0 || pngBytes.length > MAX_SKIN_BYTES) return null;
        LinkedHashMap<String, SkinRecord> ownerSkins = skins.computeIfAbsent(owner, ignored -> new LinkedHashMap<>());
        // The quota is checked before the id is chosen. A full library rejects the import even
        // when requestedId is new.
        if (ownerSkins.size() >= MAX_SKINS_PER_PLAYER) return null;
        String id = sanitizeId(requestedId);
        if (id.isBlank()) id = UUID.randomUUID().toString();
        while (ownerSkins.containsKey(id)) id = UUID.randomUUID().toString();
        // Unlike setCategory, importing may create the category. The name is trimmed and
        // sanitized, then matched against existing names ignoring case.
        String cat = category == null ? "" : category.trim();
        if (!cat.isBlank()) {
            String requested = sanitizeName(cat);
            LinkedHashSet<String> names = categories.computeIfAbsent(owner, k -> new LinkedHashSet<>());
            if (names.size() >= 32 && names.stream().noneMatch(entry -> entry.equalsIgnoreCase(requested))) {
                cat = ""; // table full: new names fall back to uncategorized
            } else {
                // The stored spelling wins. Importing "work" when "Work" exists files the skin
                // under "Work" and adds no second entry.
                String canonical = names.stream().filter(entry -> entry.equalsIgnoreCase(requested)).findFirst().orElse(requested);
                names.add(canonical);
                cat = canonical;
            }
        }
        // A zero or negative timestamp is replaced by the current time, so imported skins always
        // sort with a real timestamp.
        long timestamp = updatedAt > 0 ? updatedAt : System.currentTimeMillis();
        SkinRecord record = new SkinRecord(id, sanitizeName(name), slim, pngBytes.clone(), timestamp, favorite,
                condition == null ? Condition.NONE : condition, cat);
        ownerSkins.put(id, record);
        // Selection is set without further checks, because the record was inserted just above
        // under this id.
        if (select) selected.put(owner, id);
        setDirty();
        return record;
    }

    public synchronized PartRecord putPart(UUID owner, String requestedId, String name, PartType type, byte[] pngBytes) {
        if (owner == null || pngBytes == null || pngBytes.length == 0 || pngBytes.length > MAX_SKIN_BYTES) return null;
        LinkedHashMap<String, PartRecord> ownerParts = parts.computeIfAbsent(owner, ignored -> new LinkedHashMap<>());
        // Parts have their own quota of 128 per owner, separate from skins, and the check runs
        // before the id is chosen.
        if (ownerParts.size() >= MAX_PARTS_PER_PLAYER) return null;
        String id = sanitizeId(requestedId);
        if (id.isBlank()) id = UUID.randomUUID().toString();
        while (ownerParts.containsKey(id)) id = UUID.randomUUID().toString(); // never overwrite silently
        // A null type becomes SKIN, the same default PartRecord.fromTag uses for unknown types.
        PartRecord record = new PartRecord(id, sanitizeName(name), type == null ? PartType.SKIN : type,
                pngBytes.clone(), System.currentTimeMillis());
        ownerParts.put(id, record);
        setDirty();
        return record;
    }

    public synchronized boolean deletePart(UUID owner, String partId) {
        LinkedHashMap<String, PartRecord> ownerParts = parts.get(owner);
        if (ownerParts == null || ownerParts.remove(partId) == null) return false;
        if (ownerParts.isEmpty()) parts.remove(owner);
        setDirty();
        return true;
    }

    private static String sanitizeId(String id) {
        // Keeps only ASCII letters, digits, dot, underscore and hyphen. For example " my skin!"
        // becomes "myskin", while a UUID string passes through unchanged.
        String clean = id == null ? "" : id.trim().replaceAll("[^A-Za-z0-9._-]", "");
        // Caps ids at 64 characters. A 36-character UUID is never cut.
        return clean.substring(0, Math.min(64, clean.length()));
    }

    private static String sanitizeName(String name) {
        // A null name becomes "Skin". Carriage returns, newlines and tabs become spaces, so names
        // cannot span lines.
        String clean = name == null ? "Skin" : name.trim().replaceAll("[\\r\\n\\t]", " ");
        if (clean.isBlank()) clean = "Skin";
        // Caps names at 48 characters.
        return clean.substring(0, Math.min(48, clean.length()));
    }

    public enum Condition {
        /**
         * A higher priority wins in matchingConditional. NONE is 0 but never matches, so it is
         * never chosen.
         */
        NONE(0), DAY(1), NIGHT(1), HEALTH_BELOW_50(2), HEALTH_BELOW_25(3);
        public final int priority;
        Condition(int priority) { this.priority = priority; }
        public boolean matches(float health, long gameTime) {
            // gameTime is reduced to a 0–23999 tick cycle. For example 37000 gives 13000, which is
            // NIGHT. Ticks 23000–23999 match neither DAY nor NIGHT, and a negative gameTime leaves
            // a negative remainder that matches neither.
            long time = gameTime % 24000;
            return switch (this) {
                case NONE -> false; case DAY -> time >= 0 && time < 13000; case NIGHT -> time >= 13000 && time < 23000;
                // The health thresholds are inclusive, so exactly 0.5 matches HEALTH_BELOW_50.
                case HEALTH_BELOW_50 -> health <= 0.5F; case HEALTH_BELOW_25 -> health <= 0.25F;
            };
        }
        /**
         * Cycles through the constants in declaration order, wrapping from HEALTH_BELOW_25 back to
         * NONE.
         */
        public Condition next() { return values()[(ordinal() + 1) % values().length]; }
    }

    public record SkinRecord(String id, String name, boolean slim, byte[] pngData, long updatedAt, boolean favorite, Condition condition, String category) {
        public SkinRecord {
            // Clones the input array and defaults null fields, so a record never shares its image
            // with the caller and never holds a null condition or category.
            pngData = pngData == null ? new byte[0] : pngData.clone();
            condition = condition == null ? Condition.NONE : condition;
            category = category == null ? "" : category;
        }
        /**
         * Both accessors return fresh copies, so callers cannot change a stored image in place.
         */
        public byte[] pngData() { return pngData.clone(); }
        public byte[] pngBytes() { return pngData.clone(); }
        public boolean valid() { return id != null && !id.isBlank() && name != null && !name.isBlank() && pngData.length > 0 && pngData.length <= MAX_SKIN_BYTES; }
        /**
         * Each with* method passes the internal array to the constructor, which clones it again,
         * and keeps every other field unchanged.
         */
        public SkinRecord withName(String newName) { return new SkinRecord(id, newName, slim, pngData, updatedAt, favorite, condition, category); }
        public SkinRecord withFavorite(boolean newFavorite) { return new SkinRecord(id, name, slim, pngData, updatedAt, newFavorite, condition, category); }
        public SkinRecord withCondition(Condition newCondition) { return new SkinRecord(id, name, slim, pngData, updatedAt, favorite, newCondition, category); }
        public SkinRecord withCategory(String newCategory) { return new SkinRecord(id, name, slim, pngData, updatedAt, favorite, condition, newCategory); }
        public CompoundTag toTag() { CompoundTag tag = new CompoundTag(); tag.putString("Id", id); tag.putString("Name", name); tag.putBoolean("Slim", slim); tag.putByteArray("PngBytes", pngData); tag.putLong("UpdatedAt", updatedAt); tag.putBoolean("Favorite", favorite); tag.putString("Condition", condition.name()); tag.putString("Category", category); return tag; }
        public static SkinRecord fromTag(CompoundTag tag) {
            // A missing or unrecognised condition name falls back to NONE instead of failing the
            // load.
            Condition condition; try { condition = Condition.valueOf(tag.getStringOr("Condition", "")); } catch (Exception ignored) { condition = Condition.NONE; }
            byte[] bytes;
            if (tag.contains("PngBytes")) {
                bytes = tag.getByteArray("PngBytes").orElseGet(() -> new byte[0]);
            } else {
                // Fallback: PNG stored as a Base64 string.
                try { bytes = Base64.getDecoder().decode(tag.getStringOr("Png", "")); } catch (Exception ignored) { bytes = new byte[0]; }
            }
            // Missing Id or Name read as "", which valid() rejects. A missing timestamp reads as
            // 0.
            return new SkinRecord(tag.getStringOr("Id", ""), tag.getStringOr("Name", ""), tag.getBooleanOr("Slim", false), bytes, tag.getLongOr("UpdatedAt", 0L), tag.getBooleanOr("Favorite", false), condition, tag.getStringOr("Category", ""));
        }
    }

    public enum PartType { SKIN, OUTFIT, HAIR, FACE }

    public record PartRecord(String id, String name, PartType type, byte[] pngData, long updatedAt) {
        public PartRecord {
            pngData = pngData == null ? new byte[0] : pngData.clone();
            // A null type defaults to SKIN, so toTag can always call type.name().
            type = type == null ? PartType.SKIN : type;
        }
        public byte[] pngData() { return pngData.clone(); }
        public byte[] pngBytes() { return pngData.clone(); }
        public boolean valid() { return id != null && !id.isBlank() && name != null && !name.isBlank() && pngData.length > 0 && pngData.length <= MAX_SKIN_BYTES; }
        public CompoundTag toTag() { CompoundTag tag = new CompoundTag(); tag.putString("Id", id); tag.putString("Name", name); tag.putString("Type", type.name()); tag.putByteArray("PngBytes", pngData); tag.putLong("UpdatedAt", updatedAt); return tag; }
        public static PartRecord fromTag(CompoundTag tag) {
            // A missing or unknown type name falls back to SKIN, the same default the constructor
            // applies.
            PartType partType; try { partType = PartType.valueOf(tag.getStringOr("Type", "")); } catch (Exception ignored) { partType = PartType.SKIN; }
            byte[] bytes;
            if (tag.contains("PngBytes")) {
                bytes = tag.getByteArray("PngBytes").orElseGet(() -> new byte[0]);
            } else {
                // Same Base64 fallback as skins. A decode failure leaves an empty array, which
                // valid() rejects during load.
                try { bytes = Base64.getDecoder().decode(tag.getStringOr("Png", "")); } catch (Exception ignored) { bytes = new byte[0]; }
            }
            return new PartRecord(tag.getStringOr("Id", ""), tag.getStringOr("Name", ""), partType, bytes, tag.getLongOr("UpdatedAt", 0L));
        }
    }
}
