/*
 * Makes a Level answer global time-of-day questions for a particular position. Each level holds a
 * LevelTime, created lazily. guardEntityTick is wrapped so that the ticking entity becomes the
 * current subject and the previous one is restored afterwards. While a subject is set,
 * isBrightOutside and getSkyDarken answer for its block position through LocalTime, and two
 * position-taking brightness methods apply the local sky darkening directly.
 */
package com.melnevex.core.mixin.time;

import com.melnevex.core.time.LevelTime;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.LocalTimeLevel;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelLocalTimeMixin implements LocalTimeLevel {
    @Unique
    private @Nullable LevelTime melnevex$time;

    @Override
    public LevelTime melnevex$time() {
        // Built on first request rather than at construction, then cached in the field for later
        // calls.
        LevelTime state = this.melnevex$time;
        if (state == null) {
            this.melnevex$time = state = LevelTime.create((Level) (Object) this);
        }
        return state;
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        Level self = (Level) (Object) this;
        return self.getMaxLocalRawBrightness(pos, LocalTime.skyDarken(self, pos));
    }

    public int getEffectiveSkyBrightness(BlockPos pos) {
        Level self = (Level) (Object) this;
        // Clamped at zero because darkening can exceed the stored sky light, so sky light 3 with
        // darkening 11 gives 0 rather than -8.
        return Math.max(self.getBrightness(LightLayer.SKY, pos) - LocalTime.skyDarken(self, pos), 0);
    }

    @Inject(method = "isBrightOutside", at = @At("HEAD"), cancellable = true)
    private void melnevex$brightAtSubject(CallbackInfoReturnable<Boolean> callback) {
        Level self = (Level) (Object) this;
        Entity subject = LevelTime.localSubject(self);
        // With no subject, nothing is set and the vanilla body runs as usual.
        if (subject != null) {
            callback.setReturnValue(LocalTime.isBright(self, subject.blockPosition()));
        }
    }

    @Inject(method = "getSkyDarken", at = @At("HEAD"), cancellable = true)
    private void melnevex$darkenAtSubject(CallbackInfoReturnable<Integer> callback) {
        Level self = (Level) (Object) this;
        Entity subject = LevelTime.localSubject(self);
        if (subject != null) {
            callback.setReturnValue(LocalTime.skyDarken(self, subject.blockPosition()));
        }
    }

    // Remembers which entity is ticking so global time queries can answer for its position.
    @WrapMethod(method = "guardEntityTick")
    private <T extends Entity> void melnevex$recordSubject(Consumer<T> tick, T entity, Operation<Void> original) {
        LevelTime state = this.melnevex$time();
        // Enter returns the subject that was current before, which finally hands back so that
        // nested entity ticks unwind in order and an exception cannot leave this entity as the
        // subject.
        Entity previous = LevelTime.enter(state, entity);
        try {
            original.call(tick, entity);
        } finally {
            LevelTime.leave(state, previous);
        }
    }
}
