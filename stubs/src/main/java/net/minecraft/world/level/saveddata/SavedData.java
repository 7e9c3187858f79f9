/* Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData (the game can't be fetched here): the dirty flag the
   mod sets and the stand-in DimensionDataStorage reads and clears when it saves. */
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
