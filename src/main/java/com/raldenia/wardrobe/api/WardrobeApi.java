/*
 * Gives other code a read and write view of a player's stored wardrobe by wrapping records from
 * WardrobeData in immutable Outfit values. Query methods look up the data for the player's server
 * and convert each record through view. Write methods change the selection and call
 * SkinSyncEvents.syncPlayer only when something actually changed. A null player yields an empty
 * result or false rather than an exception.
 */
package com.raldenia.wardrobe.api;

import com.raldenia.wardrobe.data.WardrobeData;
import com.raldenia.wardrobe.server.SkinSyncEvents;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/** Public API for querying and changing a player's wardrobe outfits. */
public final class WardrobeApi {
    public static final int API_VERSION = 1;

    private WardrobeApi() {}

    public record Outfit(String id, String name, boolean slim, byte[] png, long updatedAt,
                         boolean favorite, String condition, String category) {
        /**
         * Null fields become empty strings, and a null condition becomes "NONE", so readers never
         * need null checks. The PNG bytes are cloned here and again in png(), so no caller can
         * change the array held by the record.
         */
        public Outfit(String id, String name, boolean slim, byte[] png, long updatedAt,
                      boolean favorite, String condition, String category) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.slim = slim;
            this.png = png == null ? new byte[0] : png.clone();
            this.updatedAt = updatedAt;
            this.favorite = favorite;
            this.condition = condition == null ? "NONE" : condition;
            this.category = category == null ? "" : category;
        }

        @Override public byte[] png() { return png.clone(); }
    }

    public static List<Outfit> getOutfits(ServerPlayer player) {
        if (player == null) return List.of();
        return WardrobeData.get(player.level().getServer()).getSkins(player.getUUID())
                .stream().map(WardrobeApi::view).toList();
    }

    public static Optional<Outfit> getOutfit(ServerPlayer player, String outfitId) {
        if (player == null || outfitId == null || outfitId.isBlank()) return Optional.empty();
        return Optional.ofNullable(WardrobeData.get(player.level().getServer())
                .getSkin(player.getUUID(), outfitId)).map(WardrobeApi::view);
    }

    /**
     * The query is trimmed but stored names are not, so " Knight " matches an outfit named
     * "Knight" but not one named " Knight". Case is ignored, and the first match in stored order
     * wins. A null player gives an empty list and therefore an empty result.
     */
    public static Optional<Outfit> findOutfitByName(ServerPlayer player, String name) {
        if (name == null || name.isBlank()) return Optional.empty();
        return getOutfits(player).stream()
                .filter(outfit -> outfit.name().equalsIgnoreCase(name.trim()))
                .findFirst();
    }

    public static Optional<Outfit> getSelectedOutfit(ServerPlayer player) {
        if (player == null) return Optional.empty();
        WardrobeData data = WardrobeData.get(player.level().getServer());
        String selected = data.selected(player.getUUID());
        // A blank selection means nothing is chosen. A selected id whose record no longer exists
        // also gives an empty result, because getSkin returns null.
        return selected.isBlank() ? Optional.empty()
                : Optional.ofNullable(data.getSkin(player.getUUID(), selected)).map(WardrobeApi::view);
    }

    /** Returns the outfit currently in effect for the player, given their health and the world time. */
    public static Optional<Outfit> getEffectiveOutfit(ServerPlayer player) {
        if (player == null) return Optional.empty();
        // Health is passed as a fraction of max health, for example 10 of 20 gives 0.5. A max
        // health of zero or less is treated as full health, which avoids dividing by zero.
        float health = player.getMaxHealth() <= 0 ? 1 : player.getHealth() / player.getMaxHealth();
        long time = player.level().getOverworldClockTime();
        return Optional.ofNullable(WardrobeData.get(player.level().getServer())
                .effective(player.getUUID(), health, time)).map(WardrobeApi::view);
    }

    public static boolean applyOutfit(ServerPlayer player, String outfitId) {
        if (player == null || outfitId == null) return false;
        // select reports whether the selection changed, so re-applying the current outfit or an
        // unknown id triggers no sync.
        boolean changed = WardrobeData.get(player.level().getServer()).select(player.getUUID(), outfitId);
        if (changed) SkinSyncEvents.syncPlayer(player);
        return changed;
    }

    public static boolean applyOutfitByName(ServerPlayer player, String name) {
        Optional<Outfit> outfit = findOutfitByName(player, name);
        // This short-circuits, so an unknown name returns false without touching the stored
        // selection.
        return outfit.isPresent() && applyOutfit(player, outfit.get().id());
    }

    public static boolean clearSelectedOutfit(ServerPlayer player) {
        if (player == null) return false;
        WardrobeData data = WardrobeData.get(player.level().getServer());
        // This returns early when nothing is selected, so clearing twice syncs only once.
        if (data.selected(player.getUUID()).isBlank()) return false;
        data.clearSelection(player.getUUID());
        SkinSyncEvents.syncPlayer(player);
        return true;
    }

    public static List<String> getCategories(ServerPlayer player) {
        if (player == null) return List.of();
        return WardrobeData.get(player.level().getServer()).getCategories(player.getUUID());
    }

    /**
     * This returns null for a missing record so that Optional.map turns it into an empty Optional.
     * The condition is exposed as its name() string.
     */
    private static Outfit view(WardrobeData.SkinRecord r) {
        return r == null ? null : new Outfit(r.id(), r.name(), r.slim(), r.pngBytes(),
                r.updatedAt(), r.favorite(), r.condition().name(), r.category());
    }
}
