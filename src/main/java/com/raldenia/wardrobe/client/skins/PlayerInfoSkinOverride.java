package com.raldenia.wardrobe.client.skins;

import net.minecraft.resources.Identifier;

/** Optionally implemented by PlayerInfo instances to hold a skin override. */
public interface PlayerInfoSkinOverride {
    /**
     * ClientSkinManager calls these next to PlayerInfoRuntimeAccess apply and clear, so both
     * stores stay in step.
     */
    void raldeniaWardrobe$setSkinOverride(Identifier texture, boolean slim);
    void raldeniaWardrobe$clearSkinOverride();
}
