/*
 * Tracks, per thread, a stack of the portal views being rendered, so hooks elsewhere can ask which
 * view is active and how deep the nesting is. enter pushes a ViewState and returns a Scope whose
 * close removes it. usePerspectiveProjection and restorePair use a separate per-thread stack: the
 * first binds a view's perspective projection buffer and the second rebinds the previous buffer.
 * Each call to the first must therefore be followed by one to the second. A volatile rendering
 * flag and the maximum depth are shared across threads.
 */
package com.melnevex.portals.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Camera;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

public final class PortalRenderScope {
    public record ViewState(
            long viewId,
            PortalView view,
            Matrix4f perspectiveProjection,
            Matrix4f clippedProjection,
            GpuBufferSlice perspectiveBuffer,
            GpuBufferSlice clippedBuffer
    ) {
        public ResourceKey<Level> dimension() {
            return view.dimension();
        }

        public RenderTarget target() {
            return view.target();
        }

        public Camera camera() {
            return view.camera();
        }
    }

    public static final class Scope implements AutoCloseable {
        private final Deque<ViewState> stack;
        private final ViewState state;
        private boolean closed;

        Scope(Deque<ViewState> stack) {
            this.stack = stack;
            // Captures the top of the stack, so the Scope must be built right after the push in
            // enter.
            this.state = stack.peek();
        }

        public ViewState state() {
            return state;
        }

        public PortalView view() {
            return state.view();
        }

        /**
         * Guarded by closed, so a second close does nothing. If inner scopes were left open, the
         * state is removed from wherever it sits instead of popping someone else's entry.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;

            if (stack.peek() == state) {
                stack.pop();
            } else {
                stack.remove(state);
            }

            // renderingView is shared by all threads, but it is cleared whenever this thread's
            // stack empties.
            if (stack.isEmpty()) {
                renderingView = false;
            }
        }
    }

    private static final ThreadLocal<Deque<ViewState>> STACK =
            ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Deque<GpuBufferSlice>> skyBuffers =
            ThreadLocal.withInitial(ArrayDeque::new);
    private static long nextViewId = 1L;
    private static int maximumDepth;
    private static volatile boolean renderingView;

    private PortalRenderScope() {
    }

    public static boolean renderingView() {
        return renderingView;
    }

    public static Scope enter(ViewState state) {
        Deque<ViewState> stack = STACK.get();
        stack.push(state);
        renderingView = true;

        // maximumDepth is shared across threads and only grows; reset does not lower it.
        if (stack.size() > maximumDepth) {
            maximumDepth = stack.size();
        }

        return new Scope(stack);
    }

    public static ViewState active() {
        return STACK.get().peek();
    }

    public static PortalView activeView() {
        ViewState state = active();
        return state == null ? null : state.view();
    }

    public static boolean inView() {
        return !STACK.get().isEmpty();
    }

    public static int depth() {
        return STACK.get().size();
    }

    public static int maximumDepth() {
        return maximumDepth;
    }

    /**
     * Clears only the calling thread's stacks; other threads keep theirs.
     */
    public static void reset() {
        STACK.get().clear();
        skyBuffers.remove();
        renderingView = false;
    }

    public static GpuBufferSlice usePerspectiveProjection() {
        ViewState view = active();

        if (view == null) {
            return null;
        }

        GpuBufferSlice current = RenderSystem.getProjectionMatrixBuffer();

        // The previous binding is saved before switching so restorePair can put it back; nested
        // calls are restored in reverse order.
        skyBuffers.get().push(current);

        RenderSystem.setProjectionMatrix(view.perspectiveBuffer(), RenderSystem.getProjectionType());

        return current;
    }

    public static void restorePair() {
        Deque<GpuBufferSlice> previous = skyBuffers.get();

        // With nothing saved, the current projection is left as it is.
        if (previous.isEmpty()) {
            return;
        }

        RenderSystem.setProjectionMatrix(previous.pop(), RenderSystem.getProjectionType());
    }

    public static boolean projectionSwappedForSky() {
        return !skyBuffers.get().isEmpty();
    }

    /**
     * Synchronized so concurrent callers never receive the same id; ids start at 1.
     */
    static synchronized long allocateId() {
        return nextViewId++;
    }
}
