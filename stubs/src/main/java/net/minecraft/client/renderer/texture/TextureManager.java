/* Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager (the game can't be fetched here): textures by id;
   only the members this mod calls, plus the host's lookup. */
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new LinkedHashMap<>();

    /** A texture already registered under the id is replaced and closed. */
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }

    /** Host: the texture registered under the id, or null. */
    public AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
