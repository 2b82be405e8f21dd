package com.melnevex.portals.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Owns the render-side resources for ONE destination world.
 *
 * <p>Tracks which portal views are currently using the world and when it was last used, so the
 * world can be retired only when nothing references it and it has been idle long enough.
 */
public final class PortalWorldResources<T> implements AutoCloseable {
    private final Identifier dimension;
    private final PortalRenderTargetPool<T> targetPool;
    /**
     * Views are keyed by portal id, so beginning the same view twice in a frame counts once in the
     * active set.
     */
    private final Set<Identifier> activeViews = new HashSet<>();
    private long lastUsedFrame;
    private long viewsRendered;
    private boolean closed;

    public PortalWorldResources(Identifier dimension, PortalRenderTargetPool<T> targetPool) {
        if (dimension == null || targetPool == null) {
            throw new IllegalArgumentException("dimension and target pool must not be null");
        }
        this.dimension = dimension;
        this.targetPool = targetPool;
    }

    public Identifier dimension() {
        return dimension;
    }

    public PortalRenderTargetPool<T> targetPool() {
        return targetPool;
    }

    /**
     * Records a view starting to render into this world. The view is identified by its visiting
     * portal, because more than one portal may look into the same world in a frame.
     */
    public void beginView(Identifier viewId, long frame) {
        ensureOpen();
        // A duplicate viewId leaves the set unchanged but still advances lastUsedFrame and
        // viewsRendered.
        activeViews.add(viewId);
        lastUsedFrame = frame;
        viewsRendered++;
    }

    /** Records a view finishing. */
    public void endView(Identifier viewId) {
        // endView never calls ensureOpen, so it is a harmless no-op after close or for an unknown
        // id.
        activeViews.remove(viewId);
    }

    /**
     * Drops every active view WITHOUT freeing anything.
     */
    public void retire() {
        // This only empties the active set. The target pool stays allocated until close, and the
        // object can still begin views.
        activeViews.clear();
    }

    /** True while any portal view is recorded as active in this world. */
    public boolean isActive() {
        return !activeViews.isEmpty();
    }

    public Set<Identifier> activeViews() {
        // A snapshot is returned so callers cannot modify the internal set.
        return Set.copyOf(activeViews);
    }

    public long lastUsedFrame() {
        return lastUsedFrame;
    }

    public long viewsRendered() {
        return viewsRendered;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * True only when no view references the world AND it has been idle for at least
     * {@code idleFrames} frames.
     */
    public boolean isIdleFor(long currentFrame, long idleFrames) {
        // A resource that has never been used has lastUsedFrame 0, so it counts as idle once
        // currentFrame reaches idleFrames.
        return !isActive() && currentFrame - lastUsedFrame >= idleFrames;
    }

    /**
     * Clears the active views and frees every pooled target; later calls do nothing.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        // closed is set before freeing, so repeat calls return early and beginView rejects any
        // further use.
        closed = true;
        activeViews.clear();
        targetPool.freeAll();
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("resources for " + dimension + " were closed and must not be reused");
        }
    }

    @Override
    public String toString() {
        return "PortalWorldResources[" + dimension
                + ", active=" + activeViews.size()
                + ", allocs=" + targetPool.totalAllocations()
                + ", reuses=" + targetPool.totalReuses() + "]";
    }
}
