/* Stand-in for Minecraft's net.minecraft.core.ClientAsset (the game can't be fetched here): texture references as a player skin
   holds them; only what this mod constructs, plus the default-skin form the stand-in PlayerInfo uses. */
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    /** A texture the client draws from; texturePath() is the id it is registered under in the texture manager. */
    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    /** A texture shipped with the game's resources. */
    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }

    /** A texture loaded at run time (for this mod: a wardrobe skin registered under texturePath). */
    record DownloadedTexture(Identifier texturePath, String url) implements Texture {
    }
}
