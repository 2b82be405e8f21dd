package com.melnevex.magic.school.practice;

import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.space.Anchors;
import com.melnevex.magic.school.space.SpaceContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * What a practice block keeps: the reagents it made and not yet handed over, the part of the
 * next one, and its fuel in ticks (hung herbs, bones, rubs).
 */
public class PracticeBlockEntity extends BlockEntity {

    /** The most reagents a block holds before it stops. */
    public static final int MOST_STORED = 64;
    /** The most fuel a block holds, in ticks. */
    public static final int MOST_FUEL = 20 * 60 * 20;

    private int stored;
    private double progress;
    private int fuel;

    public PracticeBlockEntity(BlockPos pos, BlockState state) {
        super(ElementsContent.PRACTICE_ENTITY.get(), pos, state);
    }

    /** Reagents made and waiting. */
    public int stored() {
        return stored;
    }

    /** Fuel left, in ticks. */
    public int fuel() {
        return fuel;
    }

    /** Adds fuel; false (and nothing added) when it would not fit. */
    public boolean addFuel(int ticks) {
        if (ticks <= 0 || fuel + ticks > MOST_FUEL) return false;
        fuel += ticks;
        setChanged();
        return true;
    }

    /** Burns fuel; false (and nothing burnt) when there is not enough. */
    public boolean burn(int ticks) {
        if (fuel < ticks) return false;
        fuel -= ticks;
        setChanged();
        return true;
    }

    /**
     * Adds to the part of the next reagent; whole reagents are stored, up to {@link #MOST_STORED}.
     * Returns how many whole reagents this made.
     */
    public int addProgress(double amount) {
        if (amount <= 0 || stored >= MOST_STORED) return 0;
        progress += amount;
        int made = 0;
        while (progress >= 1.0 && stored < MOST_STORED) {
            progress -= 1.0;
            stored++;
            made++;
        }
        if (stored >= MOST_STORED) progress = 0;
        setChanged();
        return made;
    }

    /** Once a second: the block's rate a minute adds a sixtieth, and LIT follows whether it works. */
    public void tickSecond(ServerLevel level, BlockPos pos, BlockState state, PracticeBlock block) {
        double rate = block.rate(level, pos, this);
        boolean working = rate > 0 && stored < MOST_STORED;
        if (working) addProgress(rate / 60.0);
        if (state.hasProperty(PracticeBlock.LIT) && state.getValue(PracticeBlock.LIT) != working) {
            level.setBlock(pos, state.setValue(PracticeBlock.LIT, working), Block.UPDATE_ALL);
        }
    }

    /**
     * Hands what was made to the player (dropped if the inventory is full), credits practice for
     * each, and gives the Practised mark. Returns how many were handed over.
     */
    public int take(ServerLevel level, ServerPlayer player) {
        if (stored <= 0 || !(getBlockState().getBlock() instanceof PracticeBlock block)) return 0;
        int n = stored;
        stored = 0;
        setChanged();
        ItemStack out = new ItemStack(block.reagent(), n);
        if (!player.getInventory().add(out)) player.spawnAtLocation(level, out);
        Progression.met(player, block.school());
        Progression.practise(player, block.school(), Progression.PRACTICE_PER_REAGENT * n);
        Progression.mark(player, block.school(), Mark.PRACTISED);
        level.playSound(null, worldPosition, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.6f, 1.0f);
        return n;
    }

    /** An Anchor Stone loaded with its chunk lists itself in {@link Anchors} again, as placing it did. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server && getBlockState().getBlock() instanceof SpaceContent.AnchorStoneBlock) {
            Anchors.get(server).add(worldPosition);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("stored", stored);
        out.putDouble("progress", progress);
        out.putInt("fuel", fuel);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        stored = in.getIntOr("stored", 0);
        progress = in.getDoubleOr("progress", 0);
        fuel = in.getIntOr("fuel", 0);
    }
}
