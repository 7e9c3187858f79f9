/* Stand-in for authlib's com.mojang.authlib.GameProfile (authlib can't be fetched here): a player's id and name. */
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
