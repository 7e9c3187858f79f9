/*
 * Thin server-side layer that looks up the per-server WardrobeData for a player and forwards each
 * library operation, keyed by the player's UUID. Methods that return a stored record convert it to
 * SkinInfo through info. When the data layer returns null, they pass null through. Condition names
 * arrive as strings and are turned into the Condition enum here.
 */
package com.raldenia.wardrobe.server;

import com.raldenia.wardrobe.data.WardrobeData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class WardrobeService {
    private WardrobeService() {}

    public static List<SkinInfo> list(ServerPlayer player) {
        return WardrobeData.get(player.level().getServer()).getSkins(player.getUUID()).stream().map(WardrobeService::info).toList();
    }

    /**
     * Returns null whenever putSkin returns null, so callers must check the result.
     */
    public static SkinInfo upload(ServerPlayer player, String id, String name, boolean slim, byte[] png) {
        var record = WardrobeData.get(player.level().getServer()).putSkin(player.getUUID(), id, name, slim, png);
        return record == null ? null : info(record);
    }

    public static SkinInfo update(ServerPlayer player, String id, String name, boolean slim, byte[] png) {
        var record = WardrobeData.get(player.level().getServer()).updateSkin(player.getUUID(), id, name, slim, png);
        return record == null ? null : info(record);
    }

    public static boolean favorite(ServerPlayer player, String id) {
        return WardrobeData.get(player.level().getServer()).toggleFavorite(player.getUUID(), id);
    }

    /**
     * Condition.valueOf throws for a null or unknown name. That exception, and any exception from
     * setCondition, is reported as false instead of being thrown.
     */
    public static boolean condition(ServerPlayer player, String id, String condition) {
        try {
            return WardrobeData.get(player.level().getServer()).setCondition(player.getUUID(), id, WardrobeData.Condition.valueOf(condition));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Both UUIDs are resolved against the source player's server data. Null means copySkin
     * produced no record.
     */
    public static SkinInfo copy(ServerPlayer source, ServerPlayer target, String id) {
        var record = WardrobeData.get(source.level().getServer()).copySkin(source.getUUID(), target.getUUID(), id);
        return record == null ? null : info(record);
    }

    public static boolean rename(ServerPlayer player, String id, String name) {
        return WardrobeData.get(player.level().getServer()).renameSkin(player.getUUID(), id, name);
    }

    public static boolean delete(ServerPlayer player, String id) {
        return WardrobeData.get(player.level().getServer()).deleteSkin(player.getUUID(), id);
    }

    public static boolean select(ServerPlayer player, String id) {
        return WardrobeData.get(player.level().getServer()).select(player.getUUID(), id);
    }

    public static String selected(ServerPlayer player) {
        return WardrobeData.get(player.level().getServer()).selected(player.getUUID());
    }

    /**
     * Health is passed as a fraction of max health: 10 of 20 gives 0.5. A max health of zero or
     * less gives 1, which avoids dividing by zero. The level's overworld clock time is passed as
     * well, so the data layer can choose the record from health and time.
     */
    public static SkinInfo effectiveSkin(ServerPlayer player) {
        float health = player.getMaxHealth() <= 0 ? 1f : player.getHealth() / player.getMaxHealth();
        var record = WardrobeData.get(player.level().getServer()).effective(player.getUUID(), health, player.level().getOverworldClockTime());
        return record == null ? null : info(record);
    }

    private static SkinInfo info(WardrobeData.SkinRecord r) {
        return new SkinInfo(r.id(), r.name(), r.slim(), r.pngBytes(), r.updatedAt(), r.favorite(), r.condition().name(), r.category());
    }

    /**
     * Record equality compares the png array by reference, as it does for any array component.
     */
    public record SkinInfo(String id, String name, boolean slim, byte[] png, long updatedAt, boolean favorite, String condition, String category) {}

    public static List<String> categories(ServerPlayer player) { return WardrobeData.get(player.level().getServer()).getCategories(player.getUUID()); }
    public static boolean addCategory(ServerPlayer player, String name) { return WardrobeData.get(player.level().getServer()).addCategory(player.getUUID(), name); }
    public static boolean deleteCategory(ServerPlayer player, String name) { return WardrobeData.get(player.level().getServer()).deleteCategory(player.getUUID(), name); }
    public static boolean setCategory(ServerPlayer player, String id, String name) { return WardrobeData.get(player.level().getServer()).setCategory(player.getUUID(), id, name); }

    public static void clearForRestore(ServerPlayer player) { WardrobeData.get(player.level().getServer()).clearOwner(player.getUUID()); }
    /**
     * Unlike condition, an unreadable condition name falls back to NONE instead of failing the
     * import.
     */
    public static SkinInfo importSkin(ServerPlayer player, String id, String name, boolean slim, byte[] png, long updatedAt, boolean favorite, String condition, String category, boolean selected) {
        WardrobeData.Condition parsed = WardrobeData.Condition.NONE;
        try { parsed = WardrobeData.Condition.valueOf(condition); } catch (Exception ignored) {}
        var r = WardrobeData.get(player.level().getServer()).importSkin(player.getUUID(), id, name, slim, png, updatedAt, favorite, parsed, category, selected);
        return r == null ? null : info(r);
    }
}
