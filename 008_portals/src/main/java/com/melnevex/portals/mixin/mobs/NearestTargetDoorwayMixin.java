/*
 * Adds a fallback to NearestAttackableTargetGoal's target search. After vanilla findTarget ends, a
 * still-null target triggers DoorwayTargeting.nearest with the goal's mob, target class and
 * targeting conditions. Its answer becomes the goal's target, and it may be null or an entity in
 * another level.
 */
package com.melnevex.portals.mixin.mobs;

import com.melnevex.portals.mobs.DoorwayTargeting;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When the vanilla scan finds no target, looks for one through portal doorways; the
 * result may live in another world.
 */
@Mixin(NearestAttackableTargetGoal.class)
abstract class NearestTargetDoorwayMixin<T extends LivingEntity> extends TargetGoal {

    @Shadow
    @Final
    protected Class<T> targetType;

    @Shadow
    protected @Nullable LivingEntity target;

    @Shadow
    @Final
    protected TargetingConditions targetConditions;

    /**
     * Required only because the mixin class extends TargetGoal; Mixin never runs this constructor.
     */
    private NearestTargetDoorwayMixin(Mob mob, boolean mustSee) {
        super(mob, mustSee);
    }

    @Inject(method = "findTarget", at = @At("TAIL"))
    private void lookThroughDoorways(CallbackInfo ci) {
        // A target found by the vanilla scan always wins, so the doorway search runs only on a
        // miss.
        if (this.target != null) return;
        this.target = DoorwayTargeting.nearest(
                this.mob, this.targetType, this.targetConditions);
    }
}
