/*
 * Lets a render section be moved to another section node in place, through
 * ClientWrapShift.Movable. melnevex$moveTo first cancels the section's pending tasks, then writes
 * the packed node. It then recomputes the block origin and bounding box from that node.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.client.ClientWrapShift;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Re-seating a render section at a new node: drop its in-flight tasks, set the node, and reset the
 * derived origin and bounding box.
 */
@Mixin(SectionRenderDispatcher.RenderSection.class)
public abstract class WrapRenderSectionMixin implements ClientWrapShift.Movable {
    @Shadow
    private volatile long sectionNode;

    @Shadow
    @Final
    private BlockPos.MutableBlockPos renderOrigin;

    @Shadow
    private AABB bb;

    /**
     * Shadow stub: at runtime the real cancelTasks is called, and this body is never used.
     */
    @Shadow
    private void cancelTasks() {
        throw new AssertionError();
    }

    @Override
    public void melnevex$moveTo(final long newNode) {
        // Tasks are cancelled before the node changes, so none still queued runs under the
        // section's old position.
        cancelTasks();
        this.sectionNode = newNode;
        final int originX = SectionPos.sectionToBlockCoord(SectionPos.x(newNode));
        final int originY = SectionPos.sectionToBlockCoord(SectionPos.y(newNode));
        final int originZ = SectionPos.sectionToBlockCoord(SectionPos.z(newNode));
        this.renderOrigin.set(originX, originY, originZ);
        // The origin is each section coordinate times 16, and the box spans one section. For
        // example, section (2, -1, 3) gives origin (32, -16, 48) and a box up to (48, 0, 64).
        this.bb = new AABB(originX, originY, originZ, originX + 16, originY + 16, originZ + 16);
    }
}
