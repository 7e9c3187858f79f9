/* Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerSkin (the game can't be fetched here): the textures and model a
   player is drawn with, as PlayerInfoMixin builds and reads it. */
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra, PlayerModelType model, boolean secure) {
}
