/* Stand-in for Minecraft's net.minecraft.nbt.ListTag (the game can't be fetched here): only the members this mod calls. */
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    final List<Tag> elements = new ArrayList<>();

    public int size() {
        return elements.size();
    }

    public boolean add(Tag tag) {
        return elements.add(tag);
    }

    public String getStringOr(int index, String fallback) {
        if (index < 0 || index >= elements.size()) return fallback;
        return elements.get(index) instanceof StringTag string ? string.value : fallback;
    }
}
