package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;
import com.melnevex.core.bond.Summon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A small floating familiar that carries a light: it keeps an invisible light block lit in the
 * air where it hovers, moves it along as it goes, and puts it out when it leaves.
 */
public class Lampwisp extends SummonedCreature {

    /** Brightness of the light it carries. */
    public static final int LIGHT = 12;

    /** Where its light block stands, or null while it has none. */
    private @Nullable BlockPos lit;

    public Lampwisp(EntityType<? extends Lampwisp> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Flying speed is set because the wisp moves by flying.
        return summonedAttributes(6.0, 0.25, 0.0).add(Attributes.FLYING_SPEED, 0.5);
    }

    @Override
    public Origin origin() {
        return Origin.FOLD;
    }

    @Override
    protected void addGoals() {
        // A light, not a fighter.
        targetSelector.removeAllGoals(goal -> true);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // This runs on the server only, and only while alive. It checks every 5 ticks, staggered
        // by entity id.
        if (level().isClientSide() || !isAlive() || (tickCount + getId()) % 5 != 0) {
            return;
        }
        BlockPos here = blockPosition();
        // Nothing is done while the wisp is still over its own light block.
        if (here.equals(lit) && level().getBlockState(here).is(Blocks.LIGHT)) {
            return;
        }
        // Only air takes the light; in water or in a block it waits until it is clear again.
        if (level().getBlockState(here).isAir()) {
            // The old light goes out before the new one is set. If the old spot is no longer a
            // light block, it is left as it is.
            clear();
            level().setBlockAndUpdate(here, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, LIGHT));
            // The position is stored immutable so later moves cannot shift it.
            lit = here.immutable();
        }
    }

    /** Puts its light out, if the block there is still its light. */
    private void clear() {
        if (lit != null) {
            BlockState state = level().getBlockState(lit);
            if (state.is(Blocks.LIGHT)) {
                level().setBlockAndUpdate(lit, Blocks.AIR.defaultBlockState());
            }
            // The position is forgotten even when the block there was no longer its light.
            lit = null;
        }
    }

    @Override
    public void leave(ServerLevel level, Summon.End why) {
        // The light goes out before super.leave runs.
        clear();
        super.leave(level, why);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only the server changes blocks. The client copy of the entity leaves the world alone.
        if (!level().isClientSide()) {
            clear();
        }
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (lit != null) {
            // No key is written while the wisp has no light.
            output.putLong("Lit", lit.asLong());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing key reads as no light.
        long at = input.getLongOr("Lit", Long.MIN_VALUE);
        lit = at == Long.MIN_VALUE ? null : BlockPos.of(at);
    }
}
