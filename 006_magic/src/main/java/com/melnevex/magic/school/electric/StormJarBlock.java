package com.melnevex.magic.school.electric;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * The Storm Jar: the electric practice block.
 *
 * Rubbing it with wool stores rub fuel in {@link PracticeBlockEntity#fuel};
 * while that fuel lasts the jar runs at {@link #FRICTION_RATE}. An adjacent
 * energy handler can also feed it, up to {@link #BATTERY_W} per check.
 */
public final class StormJarBlock extends PracticeBlock {

    /** Joules in one jar. */
    public static final double JAR_J = 10_000.0;

    /** Rate added while the jar is rubbed. */
    public static final double FRICTION_RATE = 0.5;

    /** What the jar draws from an attached battery. */
    public static final double BATTERY_W = 100.0;

    /**
     * STRIKE_JARS is not read in this file.
     */
    public static final double STRIKE_JARS = 5.0;

    /** Rub fuel burned per rate check, and added per wool swipe. */
    public static final int RUB_TICKS = 20;

    public StormJarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override public School school() { return School.ELECTRIC; }
    @Override public Item reagent() { return ElectricContent.CHARGED_JAR.get(); }

    /** The most rub fuel the jar holds. */
    public static final int MOST_RUB_TICKS = 100;

    /**
     * The rate for a jar that is rubbed and/or fed {@code batteryW} from a
     * battery: {@link #FRICTION_RATE} when rubbed, plus the battery's share.
     */
    public static double rateAt(boolean rubbed, double batteryW) {
        // The battery share is watts times 60 divided by 10,000, the Joules in one jar, so 100 W
        // adds 0.6 and a rubbed, fed jar runs at 1.1. Negative draw counts as zero.
        return (rubbed ? FRICTION_RATE : 0) + Math.max(0, batteryW) * 60.0 / JAR_J;
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // Checking fuel first means burn is never called on an empty jar. The jar counts as rubbed
        // only when burn reports success.
        boolean rubbed = practice.fuel() > 0 && practice.burn(RUB_TICKS);
        // The battery draw happens on every rate check, whether or not the jar is rubbed.
        double battery = StormJarBlock.draw(level, pos, BATTERY_W);
        return rateAt(rubbed, battery);
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // The message only checks for a non-empty neighbour and assumes a full BATTERY_W draw, so
        // it can differ from what rate actually drew.
        boolean battery = battery(level, pos) != null;
        if (practice.fuel() > 0) {
            return say("jar.rubbed", perMinute(rateAt(true, battery ? BATTERY_W : 0)), reagentName());
        }
        if (battery) {
            return say("jar.battery", perMinute(rateAt(false, BATTERY_W)), reagentName(), Math.round(BATTERY_W));
        }
        return say("jar.empty", reagentName());
    }

    @Override
    protected @Nullable InteractionResult useExtra(ItemStack stack, ServerLevel level, BlockPos pos,
                                                   ServerPlayer player, PracticeBlockEntity practice) {
        // Returning null for anything other than wool leaves the use to the parent block.
        if (!stack.is(ItemTags.WOOL)) return null;
        // Each swipe adds rub fuel, capped at MOST_RUB_TICKS.
        if (practice.fuel() < MOST_RUB_TICKS) {
            // A swipe adds at most the room left below MOST_RUB_TICKS. For example, at fuel 90 it
            // adds 10, not 20.
            practice.addFuel(Math.min(RUB_TICKS, MOST_RUB_TICKS - practice.fuel()));
        }
        level.playSound(null, pos, SoundEvents.WOOL_HIT, SoundSource.BLOCKS, 0.7f, 1.4f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.9,
                pos.getZ() + 0.5, 3, 0.2, 0.1, 0.2, 0.1);
        return InteractionResult.SUCCESS;
    }

    // ----- the battery port -----

    /** The first loaded, non-empty energy handler next to {@code pos}, or {@code null}. */
    static @Nullable EnergyHandler battery(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos p = pos.relative(d);
            if (!level.isLoaded(p)) continue;
            EnergyHandler h = level.getCapability(Capabilities.Energy.BLOCK, p, d.getOpposite());
            // Handlers holding no energy are skipped, so an empty battery does not count as
            // attached.
            if (h != null && h.getAmountAsLong() > 0) return h;
        }
        return null;
    }

    /** Draw up to {@code watts} from any attached energy handlers. */
    static double draw(ServerLevel level, BlockPos pos, double watts) {
        // Watts are rounded to a whole number because extract works in int Joules per check.
        int want = (int) Math.round(watts);
        int got = 0;
        for (Direction d : Direction.values()) {
            if (got >= want) break;
            BlockPos p = pos.relative(d);
            if (!level.isLoaded(p)) continue;
            EnergyHandler h = level.getCapability(Capabilities.Energy.BLOCK, p, d.getOpposite());
            if (h == null) continue;
            try (Transaction t = Transaction.openRoot()) {
                // Each side is asked only for the remainder, so the sides together never give more
                // than want. Each side's extraction commits on its own, so a partial total is
                // kept.
                int took = h.extract(want - got, t);
                if (took > 0) { t.commit(); got += took; }
            }
        }
        return got;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state.getValue(LIT) && random.nextInt(2) == 0) {
            level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    pos.getX() + 0.3 + random.nextDouble() * 0.4,
                    pos.getY() + 0.5 + random.nextDouble() * 0.4,
                    pos.getZ() + 0.3 + random.nextDouble() * 0.4, 0, 0, 0);
        }
    }
}
