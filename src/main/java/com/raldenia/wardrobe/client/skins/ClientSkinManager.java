/*
 * Keeps the client's skin overrides for other players, the local player's outfit library and a
 * preview that can come from that library or from the composer. `apply` takes an outfit for a
 * player. It loads it from embedded PNG bytes or from a background download, then stores it by
 * UUID and by normalized name and pushes it into each matching `PlayerInfo`. A per-UUID revision
 * counter lets only the newest `apply` for a player take effect. `load` caches registered textures
 * per outfit id with a SHA-256 fingerprint, so the same bytes reuse one texture. The render
 * lookups return the active preview for the local player and stored overrides for everyone else.
 */
package com.raldenia.wardrobe.client.skins;

import com.raldenia.wardrobe.RaldeniaWardrobe;
import com.raldenia.wardrobe.data.WardrobeData;
import com.raldenia.wardrobe.network.WardrobePackets.Entry;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class ClientSkinManager {
    private ClientSkinManager() {
    }

    /**
     * Override per player UUID; lookups try this map first.
     */
    private static final Map<UUID, SkinOverride> PLAYER = new ConcurrentHashMap<>();
    /**
     * Fallback keyed by trimmed lower-case name, so " Steve" and "steve" share one entry; a blank
     * name is never stored.
     */
    private static final Map<String, SkinOverride> PLAYER_BY_NAME = new ConcurrentHashMap<>();
    /**
     * Per outfit id, the registered texture and the fingerprint of the bytes it came from.
     */
    private static final Map<String, Loaded> TEXTURES = new ConcurrentHashMap<>();
    /**
     * Counter per UUID, raised by each `apply` and by `clear`; a pending load applies only if the
     * value it captured still matches.
     */
    private static final Map<UUID, Long> REVISIONS = new ConcurrentHashMap<>();
    private static volatile List<Entry> OWN_LIBRARY = List.of();
    private static volatile String SELECTED = "";
    private static volatile List<String> CATEGORIES = List.of();
    private static volatile String PREVIEW = "";
    /**
     * Decides whether `previewTexture` reads the composer texture, the library entry named by
     * `PREVIEW`, or nothing.
     */
    private static volatile PreviewMode PREVIEW_MODE = PreviewMode.NONE;
    private static volatile Identifier COMPOSER_PREVIEW_TEXTURE;
    private static volatile boolean COMPOSER_PREVIEW_SLIM;
    /**
     * Makes each composer texture path unique; it is raised before use, so the first path ends in
     * "1".
     */
    private static volatile long COMPOSER_PREVIEW_REVISION;

    /**
     * Copies each entry's PNG array, so later changes by the caller do not reach the stored
     * library; a null PNG becomes empty and load then skips it. The outfit worn by the local
     * player comes from the server, which sends the effective one after each change.
     */
    public static void setOwnLibrary(List<Entry> entries, List<String> categories, String selected) {
        List<Entry> copied = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            byte[] png = entry.png() == null ? new byte[0] : entry.png().clone();
            copied.add(new Entry(entry.id(), entry.name(), entry.slim(), png, entry.updatedAt(), entry.favorite(), entry.condition(), entry.category()));
        }
        OWN_LIBRARY = List.copyOf(copied);
        CATEGORIES = categories == null ? List.of() : List.copyOf(categories);
        SELECTED = selected == null ? "" : selected;
        // Runs after the fields are set, so `textureById` can resolve each library id; an entry
        // whose bytes are empty or fail to decode gets no texture.
        for (Entry entry : OWN_LIBRARY) {
            load(entry.id(), entry.png(), entry.updatedAt());
        }
    }

    public static List<Entry> ownLibrary() {
        return OWN_LIBRARY;
    }

    public static String selected() {
        return SELECTED;
    }

    public static List<String> categories() {
        return CATEGORIES;
    }

    /**
     * A blank id sets mode NONE, and a non-blank one sets WARDROBE; either way this replaces a
     * COMPOSER mode.
     */
    public static void beginPreview(String selected) {
        PREVIEW = selected == null ? "" : selected;
        PREVIEW_MODE = PREVIEW.isBlank() ? PreviewMode.NONE : PreviewMode.WARDROBE;
    }

    /**
     * Only a wardrobe preview is ended; a composer preview stays active.
     */
    public static void endPreview() {
        if (PREVIEW_MODE == PreviewMode.WARDROBE) {
            PREVIEW_MODE = PreviewMode.NONE;
            PREVIEW = "";
        }
    }

    /**
     * In wardrobe mode the id is looked up in `TEXTURES`, so the result stays null until that
     * library entry has been loaded.
     */
    public static Identifier previewTexture() {
        if (PREVIEW_MODE == PreviewMode.COMPOSER) {
            return COMPOSER_PREVIEW_TEXTURE;
        }
        if (PREVIEW_MODE != PreviewMode.WARDROBE) {
            return null;
        }
        Loaded loaded = TEXTURES.get(PREVIEW);
        return loaded == null ? null : loaded.location;
    }

    /**
     * In wardrobe mode slimness comes from the library entry with the previewed id, and is false
     * when no entry has it.
     */
    public static boolean previewSlim() {
        if (PREVIEW_MODE == PreviewMode.COMPOSER) {
            return COMPOSER_PREVIEW_SLIM;
        }
        if (PREVIEW_MODE != PreviewMode.WARDROBE) {
            return false;
        }
        for (Entry entry : OWN_LIBRARY) {
            if (entry.id().equals(PREVIEW)) {
                return entry.slim();
            }
        }
        return false;
    }

    /**
     * For the local player an active preview wins; everyone else, and the local player with no
     * preview, gets the UUID then name lookup.
     */
    public static Identifier textureForRender(UUID uuid, String name) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && uuid != null && uuid.equals(minecraft.player.getUUID())) {
            Identifier previewTexture = previewTexture();
            if (previewTexture != null) {
                return previewTexture;
            }
        }
        return texture(uuid, name);
    }

    public static String modelForRender(UUID uuid, String name) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && uuid != null && uuid.equals(minecraft.player.getUUID()) && previewTexture() != null) {
            // Returns the same model strings as `model`, taken from the preview instead of the
            // stored override.
            return previewSlim() ? "slim" : "default";
        }
        return model(uuid, name);
    }

    public static boolean hasForRender(UUID uuid, String name) {
        Minecraft minecraft = Minecraft.getInstance();
        // `&&` binds tighter than `||`, so this is true when the local player has a preview or any
        // stored override matches.
        return minecraft.player != null && uuid != null && uuid.equals(minecraft.player.getUUID()) && previewTexture() != null
                || has(uuid, name);
    }

    /**
     * Texture work always runs on the client thread, directly when already there, otherwise queued
     * with `execute`.
     */
    public static void setComposerPreview(byte[] png, boolean slim) {
        Minecraft minecraft = Minecraft.getInstance();
        Runnable update = () -> {
            Identifier oldTexture = COMPOSER_PREVIEW_TEXTURE;
            COMPOSER_PREVIEW_TEXTURE = null;
            COMPOSER_PREVIEW_SLIM = slim;
            try {
                // Only 64x64 images are accepted here, unlike `load`, which also converts 64x32.
                // Empty, wrong-sized or unreadable bytes end with mode NONE.
                if (png != null && png.length > 0) {
                    NativeImage image = NativeImage.read(new ByteArrayInputStream(png));
                    if (image.getWidth() != 64 || image.getHeight() != 64) {
                        image.close();
                    } else {
                        DynamicTexture texture = new DynamicTexture(() -> "Raldenia wardrobe skin", image);
                        // A fresh path per update; for example, revision 36 gives
                        // "composer_preview_10" in base 36.
                        COMPOSER_PREVIEW_TEXTURE = Identifier.fromNamespaceAndPath(
                                RaldeniaWardrobe.MODID, "composer_preview_" + Long.toUnsignedString(++COMPOSER_PREVIEW_REVISION, 36));
                        minecraft.getTextureManager().register(COMPOSER_PREVIEW_TEXTURE, texture);
                    }
                }
            } catch (Exception ignored) {
                COMPOSER_PREVIEW_TEXTURE = null;
            }
            // The wardrobe preview id is dropped, so the composer replaces it.
            PREVIEW = "";
            PREVIEW_MODE = COMPOSER_PREVIEW_TEXTURE == null ? PreviewMode.NONE : PreviewMode.COMPOSER;
            // The old texture is released only after the new one is set, so the preview never
            // points at a released texture on this thread.
            if (oldTexture != null) {
                minecraft.getTextureManager().release(oldTexture);
            }
        };
        if (minecraft.isSameThread()) {
            update.run();
        } else {
            minecraft.execute(update);
        }
    }

    public static void clearComposerPreview() {
        Minecraft minecraft = Minecraft.getInstance();
        Runnable clear = () -> {
            Identifier oldTexture = COMPOSER_PREVIEW_TEXTURE;
            COMPOSER_PREVIEW_TEXTURE = null;
            COMPOSER_PREVIEW_SLIM = false;
            // Mode is reset only if the composer owned it, so an active wardrobe preview survives.
            if (PREVIEW_MODE == PreviewMode.COMPOSER) {
                PREVIEW_MODE = PreviewMode.NONE;
            }
            if (oldTexture != null) {
                minecraft.getTextureManager().release(oldTexture);
            }
        };
        if (minecraft.isSameThread()) {
            clear.run();
        } else {
            minecraft.execute(clear);
        }
    }

    public static void apply(UUID uuid, String name, String id, boolean slim, byte[] png, String url, long updatedAt) {
        // Raised first, so any load still pending from an earlier call for this UUID sees a
        // different value and is dropped; a new UUID starts at 1.
        long revision = REVISIONS.merge(uuid, 1L, Long::sum);
        String normalizedName = normalizeName(name);
        // A blank id removes the player's override from both maps and from the player list.
        if (id == null || id.isBlank()) {
            PLAYER.remove(uuid);
            if (!normalizedName.isBlank()) {
                PLAYER_BY_NAME.remove(normalizedName);
            }
            updatePlayerInfo(uuid, name, null, false);
            return;
        }
        SkinOverride current = PLAYER.get(uuid);
        // A different outfit is removed at once, so the old skin is not shown while the new one
        // loads; with the same id the current override stays until replaced.
        if (current != null && !current.id.equals(id)) {
            PLAYER.remove(uuid);
            if (!normalizedName.isBlank()) {
                PLAYER_BY_NAME.remove(normalizedName);
            }
            updatePlayerInfo(uuid, name, null, false);
        }
        // Embedded bytes take precedence, and the URL is then ignored.
        if (png != null && png.length > 0) {
            Minecraft minecraft = Minecraft.getInstance();
            Runnable loadEmbedded = () -> {
                Identifier texture = load(id, png, updatedAt);
                // Both a failed decode and a newer `apply` for this UUID leave the stored state as
                // it is.
                if (texture == null || REVISIONS.getOrDefault(uuid, 0L) != revision) {
                    return;
                }
                SkinOverride override = new SkinOverride(id, texture, slim);
                updatePlayerInfo(uuid, name, texture, slim);
                PLAYER.put(uuid, override);
                if (!normalizedName.isBlank()) {
                    PLAYER_BY_NAME.put(normalizedName, override);
                }
            };
            if (minecraft.isSameThread()) {
                loadEmbedded.run();
            } else {
                minecraft.execute(loadEmbedded);
            }
            return;
        }
        if (url == null || url.isBlank()) {
            return;
        }
        // Downloads off the client thread, only over http or https with 5-second timeouts. Any
        // exception is dropped without applying anything.
        new Thread(() -> {
            try {
                URL source = new URL(url);
                String protocol = source.getProtocol();
                if (!"https".equalsIgnoreCase(protocol) && !"http".equalsIgnoreCase(protocol)) {
                    return;
                }
                URLConnection connection = source.openConnection();
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(5_000);
                byte[] data;
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8 * 1024];
                    int total = 0;
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        total += read;
                        // Checked before writing, so the read stops as soon as the running total
                        // passes the limit; returning closes both streams.
                        if (total > WardrobeData.MAX_SKIN_BYTES) {
                            return;
                        }
                        out.write(buffer, 0, read);
                    }
                    data = out.toByteArray();
                }
                // Decoding and registering happen back on the client thread, followed by the same
                // revision check as the embedded path.
                Minecraft.getInstance().execute(() -> {
                    Identifier texture = load(id, data, url.hashCode());
                    if (texture == null || REVISIONS.getOrDefault(uuid, 0L) != revision) {
                        return;
                    }
                    SkinOverride override = new SkinOverride(id, texture, slim);
                    updatePlayerInfo(uuid, name, texture, slim);
                    PLAYER.put(uuid, override);
                    if (!normalizedName.isBlank()) {
                        PLAYER_BY_NAME.put(normalizedName, override);
                    }
                });
            } catch (Exception ignored) {
            }
        }, "Raldenia-Skin-Download").start();
    }

    /**
     * Looks up by UUID only; the two-argument form also falls back to the name.
     */
    public static Identifier texture(UUID uuid) {
        SkinOverride override = PLAYER.get(uuid);
        return override == null ? null : override.texture;
    }

    public static Identifier texture(UUID uuid, String name) {
        SkinOverride override = PLAYER.get(uuid);
        if (override == null) {
            override = PLAYER_BY_NAME.get(normalizeName(name));
        }
        return override == null ? null : override.texture;
    }

    /**
     * Returns "default" when there is no override or it is not slim.
     */
    public static String model(UUID uuid) {
        SkinOverride override = PLAYER.get(uuid);
        return override != null && override.slim ? "slim" : "default";
    }

    public static String model(UUID uuid, String name) {
        SkinOverride override = PLAYER.get(uuid);
        if (override == null) {
            override = PLAYER_BY_NAME.get(normalizeName(name));
        }
        return override != null && override.slim ? "slim" : "default";
    }

    public static boolean has(UUID uuid) {
        return PLAYER.containsKey(uuid);
    }

    public static boolean has(UUID uuid, String name) {
        return PLAYER.containsKey(uuid) || PLAYER_BY_NAME.containsKey(normalizeName(name));
    }

    /**
     * Returns a texture from the library cache by outfit id, whatever player wears it.
     */
    public static Identifier textureById(String id) {
        Loaded loaded = TEXTURES.get(id);
        return loaded == null ? null : loaded.location;
    }

    /**
     * Strips overrides from every listed PlayerInfo and resets all per-player and library state,
     * except the download revisions, which are raised. Textures already held in TEXTURES are kept.
     */
    public static void clear() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() != null) {
            for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
                // Both override stores are cleared for each listed player, the accessor one only
                // where the `PlayerInfo` implements it.
                if (info instanceof PlayerInfoSkinOverride accessor) {
                    accessor.raldeniaWardrobe$clearSkinOverride();
                }
                PlayerInfoRuntimeAccess.clear(info);
            }
        }
        // Runs now or is queued like the other composer calls, while the mode below is reset at
        // once.
        clearComposerPreview();
        PLAYER.clear();
        PLAYER_BY_NAME.clear();
        // Revisions are raised, not reset, so a download still in flight stays stale.
        REVISIONS.replaceAll((uuid, revision) -> revision + 1);
        OWN_LIBRARY = List.of();
        CATEGORIES = List.of();
        SELECTED = "";
        PREVIEW = "";
        PREVIEW_MODE = PreviewMode.NONE;
    }

    /**
     * Touches every listed entry whose profile matches the UUID or the normalized name, so all
     * same-named entries are updated; a null texture clears both stores. Does nothing without a
     * connection.
     */
    private static void updatePlayerInfo(UUID uuid, String name, Identifier texture, boolean slim) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) {
            return;
        }
        String normalizedName = normalizeName(name);
        for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
            GameProfile profile = info.getProfile();
            boolean matches = profile != null && (uuid != null && uuid.equals(profile.id())
                    || !normalizedName.isBlank() && normalizedName.equals(normalizeName(profile.name())));
            if (matches) {
                if (texture == null) {
                    if (info instanceof PlayerInfoSkinOverride accessor) {
                        accessor.raldeniaWardrobe$clearSkinOverride();
                    }
                    PlayerInfoRuntimeAccess.clear(info);
                    continue;
                }
                PlayerInfoRuntimeAccess.apply(info, texture, slim);
                if (info instanceof PlayerInfoSkinOverride accessor) {
                    accessor.raldeniaWardrobe$setSkinOverride(texture, slim);
                }
            }
        }
    }

    /**
     * Applies the stored overrides again to the current player list, reaching `PlayerInfo` objects
     * that were not listed when `apply` ran. Entries with no override are left as they are.
     */
    public static void reconcilePlayerInfo() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) {
            return;
        }
        for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
            GameProfile profile = info.getProfile();
            if (profile == null) {
                continue;
            }
            SkinOverride override = PLAYER.get(profile.id());
            if (override == null) {
                override = PLAYER_BY_NAME.get(normalizeName(profile.name()));
            }
            if (override == null) {
                continue;
            }
            PlayerInfoRuntimeAccess.apply(info, override.texture, override.slim);
            if (info instanceof PlayerInfoSkinOverride accessor) {
                accessor.raldeniaWardrobe$setSkinOverride(override.texture, override.slim);
            }
        }
    }

    /**
     * Returns null for a blank id, empty bytes, a wrong size or a decode failure; unchanged bytes
     * for an id return the cached location without decoding.
     */
    private static Identifier load(String id, byte[] png, long updatedAt) {
        if (id == null || id.isBlank() || png == null || png.length == 0) {
            return null;
        }
        String fingerprint = fingerprint(png);
        Loaded current = TEXTURES.get(id);
        if (current != null && current.fingerprint.equals(fingerprint)) {
            return current.location;
        }
        try {
            NativeImage image = NativeImage.read(new ByteArrayInputStream(png));
            // By precedence this reads width != 64 || (height != 64 && height != 32), so 64x64 and
            // 64x32 pass.
            if (image.getWidth() != 64 || image.getHeight() != 64 && image.getHeight() != 32) {
                image.close();
                return null;
            }
            if (image.getHeight() == 32) {
                image = convertLegacy(image);
            }
            DynamicTexture texture = new DynamicTexture(() -> "Raldenia wardrobe skin", image);
            // For id "My Skin" the path is "anikowardrobe_skin/my_skin_" followed by the first 16
            // hex digits of the fingerprint.
            Identifier location = Identifier.fromNamespaceAndPath(RaldeniaWardrobe.MODID, "anikowardrobe_skin/" + sanitize(id) + "_" + fingerprint.substring(0, 16));
            Minecraft.getInstance().getTextureManager().register(location, texture);
            // A replaced entry's texture is released only when its location differs, so the one
            // just registered is never freed.
            Loaded previous = TEXTURES.put(id, new Loaded(location, fingerprint));
            if (previous != null && !previous.location.equals(location)) {
                Minecraft.getInstance().getTextureManager().release(previous.location);
            }
            return location;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives 64 lowercase hex digits of SHA-256, or the unsigned hex of `Arrays.hashCode` if the
     * digest cannot be created.
     */
    private static String fingerprint(byte[] png) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(png);
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // Masking stops sign extension, so byte -1 gives "ff", not "ffffffff".
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return result.toString();
        } catch (Exception ignored) {
            return Integer.toUnsignedString(Arrays.hashCode(png), 16);
        }
    }

    /**
     * Copies the top 32 rows into a new 64x64 image and gives the left arm and leg the right ones,
     * each face flipped left-to-right with the outer side faces swapped, as the editor's
     * mirrorLegacyLimbs does. The source is closed, and the caller owns the result.
     */
    private static NativeImage convertLegacy(NativeImage source) {
        NativeImage converted = new NativeImage(64, 64, true);
        for (int y = 0; y < 32; ++y) {
            for (int x = 0; x < 64; ++x) {
                converted.setPixelABGR(x, y, ImagePixels.getABGR(source, x, y));
            }
        }
        // Faces of a 4-wide limb as u, v, width, height from its corner and the u they go to:
        // top, bottom, then the sides right, front, left, back, where right and left swap. Limbs:
        // right arm 40,16 to left arm 32,48; right leg 0,16 to left leg 16,48.
        int[][] faces = {{4, 0, 4, 4, 4}, {8, 0, 4, 4, 8}, {0, 4, 4, 12, 8}, {4, 4, 4, 12, 4}, {8, 4, 4, 12, 0}, {12, 4, 4, 12, 12}};
        for (int[] limb : new int[][]{{40, 16, 32, 48}, {0, 16, 16, 48}}) {
            for (int[] face : faces) {
                for (int y = 0; y < face[3]; ++y) {
                    for (int x = 0; x < face[2]; ++x) {
                        // Column x of a face is written at width-1-x. For example, right-arm top
                        // pixel (44,16) lands at (39,48), and (47,16) at (36,48).
                        converted.setPixelABGR(limb[2] + face[4] + face[2] - 1 - x, limb[3] + face[1] + y,
                                ImagePixels.getABGR(source, limb[0] + face[0] + x, limb[1] + face[1] + y));
                    }
                }
            }
        }
        source.close();
        return converted;
    }

    /**
     * A null name becomes "", which the callers treat as no name.
     */
    private static String normalizeName(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Lower-cases the id and turns every character outside a-z, 0-9, "/", ".", "_" and "-" into
     * "_" before it goes into the texture path.
     */
    private static String sanitize(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
    }

    private record SkinOverride(String id, Identifier texture, boolean slim) {
    }

    private enum PreviewMode {
        NONE,
        WARDROBE,
        COMPOSER
    }

    private record Loaded(Identifier location, String fingerprint) {
    }
}
