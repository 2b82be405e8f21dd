package com.melnevex.tech.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

/**
 * A setup screen's "show me": the screen closes and the machine under the crosshair is marked for
 * a few seconds, so the player can see in the world where its setup steps point (its frame, its
 * cables). The mark is kept here for whatever draws it.
 */
public final class SetupTrace {
    /** How long a mark stays, in client ticks. */
    public static final int TICKS = 100;

    private static @Nullable BlockPos target;
    private static long until;

    private SetupTrace() {}

    /** Marks the block the player is looking at and closes the screen. */
    public static void fromCrosshair() {
        Minecraft mc = Minecraft.getInstance();
        HitResult hit = mc.hitResult;
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK && mc.level != null) {
            target = block.getBlockPos().immutable();
            until = mc.level.getGameTime() + TICKS;
        }
        mc.setScreen(null);
    }

    /** The marked block while its mark lasts, else null. */
    public static @Nullable BlockPos target() {
        Minecraft mc = Minecraft.getInstance();
        if (target == null || mc.level == null || mc.level.getGameTime() > until) return null;
        return target;
    }
}
