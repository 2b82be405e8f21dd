// Stand-in for Minecraft's net.minecraft.client.SectionUpdateTracker: only what this project calls.
package net.minecraft.client;

/** Which sections around the camera need meshing again. */
public class SectionUpdateTracker {
    /** One section's dirty flag. */
    public static class SectionDirtyState implements RotatingSectionStorage.Value {
        private long sectionNode;
        private boolean dirty = true;

        public SectionDirtyState(long sectionNode) { this.sectionNode = sectionNode; }
        @Override public long getSectionNode() { return sectionNode; }
        public boolean isDirty() { return dirty; }
        public void setNotDirty() { dirty = false; }
    }

    private final RotatingSectionStorage<SectionDirtyState> storage;
    private final java.util.Map<Long, SectionDirtyState> states = new java.util.HashMap<>();

    public SectionUpdateTracker() { this.storage = new RotatingSectionStorage<>(); }
    public SectionUpdateTracker(net.minecraft.world.level.Level level, int renderDistance) {
        this.storage = new RotatingSectionStorage<>(renderDistance, 24);
    }

    public void repositionCamera(net.minecraft.core.SectionPos center) { storage.setCenter(center); }
    /** The dirty state of the section, made dirty when first asked. */
    public SectionDirtyState getDirtyState(long node) { return states.computeIfAbsent(node, SectionDirtyState::new); }
}
