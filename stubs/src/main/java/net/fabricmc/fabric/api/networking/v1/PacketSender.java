/* Stand-in for Fabric API's PacketSender (Fabric can't be fetched here): handed to the join events, unused by this mod. */
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
