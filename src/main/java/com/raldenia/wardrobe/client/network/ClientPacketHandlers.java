/*
 * Connects wardrobe packets to client state. Received library data goes into ClientSkinManager,
 * and the wardrobe screen is then either opened or refreshed. Skin updates for individual players
 * are forwarded straight to ClientSkinManager.
 */
package com.raldenia.wardrobe.client.network;

import com.raldenia.wardrobe.client.skins.ClientSkinManager;
import com.raldenia.wardrobe.client.skins.WardrobeScreen;
import com.raldenia.wardrobe.network.WardrobeNetwork;
import com.raldenia.wardrobe.network.WardrobePackets;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ClientPacketHandlers {
    private ClientPacketHandlers() {}

    public static void requestWardrobe() {
        WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Request(true));
    }

    public static void receiveWardrobe(List<WardrobePackets.Entry> entries, List<String> categories,
            String selected, boolean openScreen) {
        // The library is stored before any screen work, so a newly opened or refreshed
        // WardrobeScreen reads the new data. When openScreen is false and no WardrobeScreen is
        // showing, only the stored data changes.
        ClientSkinManager.setOwnLibrary(entries, categories, selected);
        var minecraft = Minecraft.getInstance();
        if (openScreen) {
            minecraft.gui.setScreen(new WardrobeScreen());
        } else if (minecraft.gui.screen() instanceof WardrobeScreen screen) {
            screen.refresh();
        }
    }
    public static void receivePlayerSkin(UUID playerId, String playerName, String skinId, boolean slim,
            byte[] png, String url, long updatedAt) {
        ClientSkinManager.apply(playerId, playerName, skinId, slim, png, url, updatedAt);
    }
}
