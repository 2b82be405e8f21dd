package com.melnevex.magic.cast;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * The world a casting finds itself in — atmosphere plus the heat, cold and water around
 * the caster. Built once per cast; forms and behaviours read it instead of surveying
 * blocks themselves.
 *
 * @param heatC air temperature, or the warmest block heat within {@link #HEAT_REACH};
 *              see {@link HeatSource}
 * @param coldC air temperature, or the coldest block cold within {@link #HEAT_REACH}
 * @param waterDist nearest water within {@link #WATER_REACH}, 0 underwater or in rain, −1 none
 * @param waterBelow blocks between the caster's feet and that water (−1 underwater, −2 rain)
 */
public record Place(
        Reading.Medium medium, double pressureAtm, double temperatureC, double o2Atm, double depthM, double altitudeM,
        boolean salt, boolean rain,
        double heatC, int heatDist, double coldC, int coldDist,
        int waterDist, int waterBelow) {

    /** How far heat and cold sources are sensed. */
    public static final int HEAT_REACH = 6;
    /** How far water is sensed. */
    public static final int WATER_REACH = 8;

    /** Lava. */
    public static final double LAVA_C = 1100;
    /** Fire blocks. */
    public static final double FIRE_C = 800;
    /** Lit campfires. */
    public static final double CAMPFIRE_C = 700;
    /** Magma blocks. */
    public static final double MAGMA_C = 700;
    /** Lit furnaces. */
    public static final double FURNACE_C = 800;

    /** Sea level, dry air, 15 °C. */
    public static final Place STANDARD = new Place(Reading.Medium.AIR, 1, 15, 0.2095, 0, 0, false, false,
            15, -1, 15, -1, -1, 0);

    /**
     * The wire form narrows doubles to float and distances to a byte; waterBelow goes as a short
     * and medium as a byte ordinal.
     */
    public static final StreamCodec<ByteBuf, Place> STREAM_CODEC = StreamCodec.of(Place::write, Place::read);

    public boolean underwater() { return medium == Reading.Medium.WATER; }

    /** Water close enough to draw on, or rain (0). */
    public boolean hasWater() { return waterDist >= 0; }

    /** A heat source within reach. */
    public boolean hasHeat() { return heatDist >= 0; }

    /** A cold source within reach. */
    public boolean hasColdSink() { return coldDist >= 0; }

    /** Air density here; zero underwater. */
    public double airDensity() {
        return underwater() ? 0 : TuftStandard.airDensity(pressureAtm, temperatureC);
    }

    /** Air density relative to 1.225 (sea-level standard). */
    public double airFactor() {
        // For example, a density of 0.6125 gives a factor of 0.5.
        return airDensity() / 1.225;
    }

    /** The boiling point of water at this pressure. */
    public double boilingC() {
        return TuftStandard.boilingC(pressureAtm);
    }

    /** The pressure at the water surface above the caster, or the local pressure in air. */
    public double surfaceAtm() {
        if (!underwater()) return pressureAtm;
        // Metres of water per atmosphere; salt water is denser, so the pressure rises faster with
        // depth.
        double slope = salt ? 10.06 : 10.33;
        // Floored at 0.01 atm so a depth reading larger than the pressure allows never gives zero
        // or negative pressure.
        return Math.max(0.01, pressureAtm - depthM / slope);
    }

    /** Survey the caster's surroundings: atmosphere via {@link Environment#read}, then
     *  water by fluid tag and heat/cold from the explicit block tables. */
    public static Place of(Level level, LivingEntity caster) {
        Vec3 eye = caster.getEyePosition();
        BlockPos at = BlockPos.containing(eye);
        Reading r = Environment.read(level, at);

        // Rain at the feet or the eyes counts as open water.
        boolean rain = level.isRainingAt(caster.blockPosition().above()) || level.isRainingAt(at);

        // Both start at the air temperature, so only blocks hotter or colder than the air
        // register, and their distance stays -1 otherwise.
        double heat = r.temperatureC(), cold = r.temperatureC();
        int heatDist = -1, coldDist = -1;
        // A distance of 0 means water is already at hand; the block scan below never replaces it.
        int waterDist = r.underwater() ? 0 : (rain ? 0 : -1);
        int waterBelow = r.underwater() ? -1 : (rain ? -2 : 0);

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int feetY = caster.blockPosition().getY();
        // The scan covers a 17-block cube of 4913 cells around the eye block; the rounded distance
        // check trims it to a sphere.
        for (int dx = -WATER_REACH; dx <= WATER_REACH; dx++)
            for (int dz = -WATER_REACH; dz <= WATER_REACH; dz++)
                for (int dy = -WATER_REACH; dy <= WATER_REACH; dy++) {
                    p.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                    if (!level.isLoaded(p)) continue; // unloaded blocks are skipped
                    // Rounded Euclidean distance: an offset of (3,4,0) is 5 blocks away.
                    int dist = (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
                    if (dist > WATER_REACH) continue;
                    BlockState state = level.getBlockState(p);
                    // Air holds neither fluid nor heat, so skipping it saves the lookups below.
                    if (state.isAir()) continue;
                    FluidState fluid = state.getFluidState();
                    if (waterDist != 0 && fluid.is(FluidTags.WATER)
                            && (waterDist < 0 || dist < waterDist)) {
                        waterDist = dist;
                        // For example, feet at y=64 and water at y=60 gives 3 blocks between them.
                        waterBelow = feetY - p.getY() - 1;
                    }
                    if (dist > HEAT_REACH) continue; // heat and cold have a shorter reach than water
                    double hot = heatOf(state, fluid);
                    // NaN means the block is no source at all; a tie with the current best keeps
                    // the earlier distance.
                    if (!Double.isNaN(hot) && hot > heat) { heat = hot; heatDist = dist; }
                    double sink = coldOf(state);
                    if (!Double.isNaN(sink) && sink < cold) { cold = sink; coldDist = dist; }
                }
        return new Place(r.medium(), r.pressureAtm(), r.temperatureC(), Physics.kpaToAtm(r.oxygenKpa()),
                r.depthM(), r.altitudeM(), r.salt(), rain, heat, heatDist, cold, coldDist, waterDist, waterBelow);
    }

    /** The heat of a block in °C, or NaN if it is not a heat source. Modded blocks can
     *  declare theirs through {@link HeatSource}. */
    public static double heatOf(BlockState state,
                                FluidState fluid) {
        // Checked before the HeatSource hook, so lava cannot be overridden by a declared block
        // heat.
        if (fluid.is(FluidTags.LAVA)) return LAVA_C;
        // A declared heat takes precedence over the built-in magma, fire, campfire and furnace
        // values.
        if (state.getBlock() instanceof HeatSource source) return source.heatC(state);
        if (state.is(Blocks.MAGMA_BLOCK)) return MAGMA_C;
        if (state.is(BlockTags.FIRE)) return FIRE_C;
        // Unlit campfires and furnaces are no heat source.
        if (state.is(BlockTags.CAMPFIRES)
                && Boolean.TRUE.equals(state.getValue(CampfireBlock.LIT)))
            return CAMPFIRE_C;
        if (state.getBlock() instanceof AbstractFurnaceBlock
                && Boolean.TRUE.equals(state.getValue(AbstractFurnaceBlock.LIT)))
            return FURNACE_C;
        return Double.NaN;
    }

    /** The cold of a block in °C (ice and snow), or NaN if it is not a cold source. */
    public static double coldOf(BlockState state) {
        if (state.is(Blocks.BLUE_ICE)) return -10;
        if (state.is(Blocks.PACKED_ICE)) return -5;
        if (state.is(Blocks.ICE) || state.is(Blocks.FROSTED_ICE)) return 0;
        if (state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.SNOW) || state.is(Blocks.POWDER_SNOW)) return -2;
        return Double.NaN;
    }

    /**
     * Fields must be read in exactly the order write emits them, with matching widths.
     */
    private static Place read(ByteBuf buf) {
        // The medium ordinal is clamped so an unknown value cannot index out of range.
        return new Place(Reading.Medium.values()[Math.clamp(buf.readByte(), 0, Reading.Medium.values().length - 1)],
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean(),
                buf.readBoolean(), buf.readFloat(), buf.readByte(), buf.readFloat(), buf.readByte(), buf.readByte(),
                buf.readShort());
    }

    private static void write(ByteBuf buf, Place p) {
        buf.writeByte(p.medium.ordinal());
        buf.writeFloat((float) p.pressureAtm);
        buf.writeFloat((float) p.temperatureC);
        buf.writeFloat((float) p.o2Atm);
        buf.writeFloat((float) p.depthM);
        buf.writeFloat((float) p.altitudeM);
        buf.writeBoolean(p.salt);
        buf.writeBoolean(p.rain);
        buf.writeFloat((float) p.heatC);
        // Distances fit a signed byte because both reaches stay under 128.
        buf.writeByte(p.heatDist);
        buf.writeFloat((float) p.coldC);
        buf.writeByte(p.coldDist);
        buf.writeByte(p.waterDist);
        // Written as a short since the gap to the water can exceed a byte's range.
        buf.writeShort(p.waterBelow);
    }

    /** Lets blocks declare their own heat. */
    public interface HeatSource {
        /** The block's working heat in °C. */
        double heatC(BlockState state);
    }
}
