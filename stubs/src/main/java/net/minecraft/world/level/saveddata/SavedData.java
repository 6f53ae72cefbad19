// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData, written from this mod's callers.
package net.minecraft.world.level.saveddata;

/** Server-wide data kept by DimensionDataStorage; written on save only while dirty. */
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
