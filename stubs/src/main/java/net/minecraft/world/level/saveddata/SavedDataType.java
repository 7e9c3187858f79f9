/* Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType (the game can't be fetched here): the id, the
   constructor for a fresh instance and the codec the stand-in DimensionDataStorage uses. The fourth component is the game's
   data-fixer type, which nothing here uses (this mod passes null). */
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {
}
