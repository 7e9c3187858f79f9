/* Stand-in for Minecraft's net.minecraft.nbt.StringTag (the game can't be fetched here): only the members this mod calls. */
package net.minecraft.nbt;

public final class StringTag implements Tag {
    final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }
}
