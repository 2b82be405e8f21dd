/*
 * Caches per-state light properties lazily on each block state. The first call to
 * melnevex$lightProps runs LightStateProps.compute and stores the result. An injection at the end
 * of initCache resets the field to zero, so the next read recomputes against the rebuilt cache.
 */
package com.melnevex.core.mixin.light;

import com.melnevex.core.light.LightStateProps;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Caches per-state light properties on {@link BlockState}. */
@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class BlockStateLightPropsMixin implements LightStateProps {

    /** Zero means not yet computed. */
    @Unique
    private int melnevex$lightProps;

    @Override
    public int melnevex$lightProps() {
        int props = melnevex$lightProps;
        // A stored zero is treated as not yet computed, so compute runs on this read and its
        // result is kept for later reads.
        if (props == 0) {
            props = LightStateProps.compute((BlockState) (Object) this);
            melnevex$lightProps = props;
        }
        return props;
    }

    @Inject(method = "initCache", at = @At("TAIL"))
    private void melnevex$forgetLightProps(final CallbackInfo callback) {
        // Resetting after vanilla rebuilds the state cache keeps the stored props from outliving
        // the data they were computed from.
        melnevex$lightProps = 0;
    }
}
