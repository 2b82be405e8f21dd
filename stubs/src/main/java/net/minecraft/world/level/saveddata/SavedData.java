// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: only what this project calls.
package net.minecraft.world.level.saveddata;

/** Data saved with a level; marked dirty when it changed since the last save. */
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
