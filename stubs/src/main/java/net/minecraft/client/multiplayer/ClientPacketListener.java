/* Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (the game can't be fetched here): the client's
   list of online players; only the members this mod calls, plus host-facing add/remove. */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.raldenia.wardrobe.client.skins.PlayerInfoRuntimeAccess;
import com.raldenia.wardrobe.client.skins.PlayerInfoSkinOverride;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    /** The mod only hands this on (to WardrobeNetwork.CHANNEL.isRemotePresent, which ignores it); the in-process link is this listener. */
    public Object getConnection() {
        return this;
    }

    /** Host: a player appears in the tab list; returns its entry (a new one, replacing any earlier entry for that id). */
    public PlayerInfo addPlayer(GameProfile profile) {
        PlayerInfo info = new MixedPlayerInfo(profile);
        players.put(profile.id(), info);
        return info;
    }

    /** Host: a player leaves the tab list. */
    public void removePlayer(UUID id) {
        players.remove(id);
    }

    /** A PlayerInfo as PlayerInfoMixin makes it at run time: it implements PlayerInfoSkinOverride with the mixin's bodies. */
    private static final class MixedPlayerInfo extends PlayerInfo implements PlayerInfoSkinOverride {
        MixedPlayerInfo(GameProfile profile) {
            super(profile);
        }

        @Override
        public void raldeniaWardrobe$setSkinOverride(Identifier id, boolean slim) {
            PlayerInfoRuntimeAccess.apply(this, id, slim);
        }

        @Override
        public void raldeniaWardrobe$clearSkinOverride() {
            PlayerInfoRuntimeAccess.clear(this);
        }
    }
}
