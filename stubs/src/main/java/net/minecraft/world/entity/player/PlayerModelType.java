/* Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerModelType (the game can't be fetched here): the two arm models. */
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM,
    WIDE
}
