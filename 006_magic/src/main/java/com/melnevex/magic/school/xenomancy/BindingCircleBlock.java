/*
 * Makes the xenomancy practice block, whose practice rate grows with the number of pacts kept at
 * its position and whose tier counts complete chalk rings around it. PracticeBlock asks it for its
 * school, reagent, rate and status text. useExtra takes seal offerings and bound-tool repairs.
 * ring builds each ring of positions and tier walks the rings outward, stopping at the first one
 * that is not all chalk.
 */
package com.melnevex.magic.school.xenomancy;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The xenomancy practice block. Its rate comes from the pacts kept at it;
 * the chalk rings around it set its tier. Seals are offered and bound tools
 * repaired by using them on the circle.
 */
public final class BindingCircleBlock extends PracticeBlock {
    /** Practice rate per kept pact. */
    public static final double SEALS_A_MINUTE = 1.0 / 3.0;
    /** The most chalk rings counted towards the tier. */
    public static final int MOST_RINGS = 3;

    public BindingCircleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.XENOMANCY;
    }

    @Override
    public Item reagent() {
        return XenoContent.PACT_SEAL.get();
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // The rate is linear in kept pacts: 3 pacts give 3 × 1/3 = 1.0 a minute, and none gives 0.
        int kept = Pacts.keptAt(level, pos);
        return SEALS_A_MINUTE * kept;
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        int kept = Pacts.keptAt(level, pos);
        // Both branches show the tier. The working text also gives the pact count and the
        // per-minute rate, from the same formula as rate, while the idle text only names the
        // reagent.
        int tier = tier(level, pos);
        return kept > 0
                ? say("circle.working", kept, perMinute(SEALS_A_MINUTE * kept), reagentName(), tier)
                : say("circle.idle", tier, reagentName());
    }

    @Override
    protected @Nullable InteractionResult useExtra(
            ItemStack stack, ServerLevel server, BlockPos pos, ServerPlayer player,
            PracticeBlockEntity practice) {
        // A seal item is always handed to Pacts.offer and its result returned. Any other stack is
        // tried as a repair, and null means neither applied.
        if (stack.getItem() instanceof SealItem seal) {
            return Pacts.offer(player, server, pos, seal.seal());
        }
        if (Pacts.repair(player, stack)) {
            return InteractionResult.SUCCESS;
        }
        return null;
    }

    /** The ring at distance {@code r}: every block whose flat distance rounds to {@code r}. */
    public static List<BlockPos> ring(BlockPos centre, int r) {
        // Only positions at the centre's height are added. The half-open range (r-0.5, r+0.5]
        // keeps rings from overlapping and leaves out the centre. With r 1 that is the 4 sides at
        // distance 1 and the 4 corners at about 1.41, so 8 blocks. With r 2 there are 12: the 4 at
        // distance 2 and the 8 at about 2.24, since the corners at about 2.83 fall outside.
        List<BlockPos> out = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r - 0.5 && d <= r + 0.5) {
                    out.add(centre.offset(dx, 0, dz));
                }
            }
        }
        return out;
    }

    /** The rings that are all chalk, counting out. */
    public static int tier(BlockGetter level, BlockPos centre) {
        // If ring 1 is all chalk but ring 2 lacks one block, the tier is 1. A complete ring 3
        // beyond that does not count, and the tier never passes MOST_RINGS.
        int tier = 0;
        for (int r = 1; r <= MOST_RINGS; r++) {
            for (BlockPos p : ring(centre, r)) {
                if (!level.getBlockState(p).is(XenoContent.CHALK_LINE.get())) {
                    return tier;
                }
            }
            tier = r;
        }
        return tier;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Smoke appears only while the block is lit, and then on about one tick in three.
        if (!state.getValue(LIT) || random.nextInt(3) != 0) {
            return;
        }
        // A random angle puts the puff on a circle of radius 0.45 around the block's centre, just
        // above its top face.
        double a = random.nextDouble() * Math.PI * 2.0;
        level.addParticle(ParticleTypes.SMOKE,
                pos.getX() + 0.5 + Math.cos(a) * 0.45,
                pos.getY() + 1.02,
                pos.getZ() + 0.5 + Math.sin(a) * 0.45,
                0.0, 0.01, 0.0);
    }
}
