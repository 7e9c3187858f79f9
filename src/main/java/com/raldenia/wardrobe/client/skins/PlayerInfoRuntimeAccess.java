/*
 * Holds a skin texture and slim flag per `PlayerInfo` object. `ClientSkinManager` sets and clears
 * entries through `apply` and `clear`, and `get` reads them back. `renderWithTemporaryOverride`
 * sets one for a single render call and then restores the earlier state.
 */
package com.raldenia.wardrobe.client.skins;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.Identifier;

/** Per-PlayerInfo skin overrides, held weakly so entries go away with their PlayerInfo. */
public final class PlayerInfoRuntimeAccess {
    public record SkinOverride(Identifier texture, boolean slim) {
    }

    private static final Map<PlayerInfo, SkinOverride> OVERRIDES = new WeakHashMap<>();

    public static SkinOverride get(PlayerInfo info) {
        return OVERRIDES.get(info);
    }

    /**
     * Returns false and changes nothing when the info or texture is null.
     */
    public static boolean apply(PlayerInfo info, Identifier texture, boolean slim) {
        if (info == null || texture == null) {
            return false;
        }
        OVERRIDES.put(info, new SkinOverride(texture, slim));
        return true;
    }

    public static void clear(PlayerInfo info) {
        OVERRIDES.remove(info);
    }

    /**
     * The previous entry is restored in `finally`, even if the renderer throws, and is removed
     * when there was none. A null info or texture just runs the renderer.
     */
    public static void renderWithTemporaryOverride(PlayerInfo info, Identifier texture, boolean slim, Runnable renderer) {
        if (info == null || texture == null) {
            renderer.run();
            return;
        }
        SkinOverride previous = OVERRIDES.put(info, new SkinOverride(texture, slim));
        try {
            renderer.run();
        } finally {
            if (previous == null) {
                OVERRIDES.remove(info);
            } else {
                OVERRIDES.put(info, previous);
            }
        }
    }
}
