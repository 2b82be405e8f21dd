package com.melnevex.tech.travel.bell;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Weather;
import com.melnevex.tech.travel.lift.LiftCar;
import com.melnevex.tech.travel.lift.LiftHeadBlock;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * A diving bell: an open-bottomed lift car that traps a pocket of air above the water inside it.
 *
 * <p>The air is finite: whoever breathes in the pocket uses it up, and the bellows pumps at the
 * lift head refill it. Out of the water the bell refills on its own.
 *
 * <p>While wet, the bell overrides environment readings under its dome (see {@link DivingBells}).
 * The air is server state; it is saved, and mirrored to the client through
 * {@link SynchedEntityData}.
 */
public class DivingBell extends LiftCar {

    /** Air left in the dome, litres at surface density. */
    private static final EntityDataAccessor<Float> DATA_AIR =
            SynchedEntityData.defineId(DivingBell.class, EntityDataSerializers.FLOAT);
    /** Pressure at the rim, atm. */
    private static final EntityDataAccessor<Float> DATA_RIM_ATM =
            SynchedEntityData.defineId(DivingBell.class, EntityDataSerializers.FLOAT);
    /** Metres of water per extra atm. */
    private static final EntityDataAccessor<Float> DATA_MPA =
            SynchedEntityData.defineId(DivingBell.class, EntityDataSerializers.FLOAT);
    /** {@link #WET} and {@link #HOSE} packed into one register. */
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.defineId(DivingBell.class, EntityDataSerializers.BYTE);

    private static final int WET = 1;
    private static final int HOSE = 2;

    /** Ticks between air reports to the riders. */
    private static final int TELL = 20;
    /** How often (ticks) to re-check whether a pump sits at the lift head. */
    private static final int HOSE_CHECK = 20;

    /**
     * Litres of air left, at surface density. Server truth: the entity-data mirror is for the client.
     */
    private double air = 2500.0;

    /**
     * Starts at 0, so the first wet tick reports at once, then every TELL ticks.
     */
    private int tellIn;

    public DivingBell(EntityType<? extends DivingBell> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        // Matches the field's starting air so the client shows the same value before the first
        // sync.
        data.define(DATA_AIR, 2500.0F);
        data.define(DATA_RIM_ATM, 1.0F);
        data.define(DATA_MPA, 10.33F);
        data.define(DATA_FLAGS, (byte) 0);
    }

    // ---------------------------------------------------------------- vitals

    /** Litres of air left. On the client, the synced mirror. */
    public double air() {
        return level().isClientSide() ? entityData.<Float>get(DATA_AIR) : air;
    }

    /** Pressure at the rim, in atmospheres. */
    public double rimAtm() {
        return entityData.<Float>get(DATA_RIM_ATM);
    }

    /** Metres of water per extra atmosphere here. */
    public double metresPerAtm() {
        return entityData.<Float>get(DATA_MPA);
    }

    /** Whether the rim is under water; only a wet bell holds a pocket. */
    public boolean wet() {
        return (entityData.<Byte>get(DATA_FLAGS) & WET) != 0;
    }

    /** Whether a bellows pump sits beside the lift head (re-checked every {@link #HOSE_CHECK} ticks). */
    public boolean hose() {
        return (entityData.<Byte>get(DATA_FLAGS) & HOSE) != 0;
    }

    /** The air pocket made by {@link #air()} at the current rim pressure. */
    public BellAir.Pocket pocket() {
        return BellAir.pocket(air(), rimAtm(), metresPerAtm());
    }

    /** The world Y the floor of breathable air sits at (the water's surface inside the dome). */
    public double airFrom() {
        return getY() + pocket().airFrom();
    }

    /** The world Y of the top of the dome. */
    public double crown() {
        return getY() + 2.5;
    }

    /**
     * Whether a point lies in this bell's air: the bell is wet, the point is inside the hull's
     * footprint and within the air pocket.
     */
    public boolean inPocket(double x, double y, double z) {
        // The footprint is a 1x1 square centred on the entity, matching the 1.0 width from
        // getDimensions.
        if (!wet() || Math.abs(x - getX()) > 0.5 || Math.abs(z - getZ()) > 0.5) return false;
        return pocket().inAir(y - getY());
    }

    /** Whether {@code pos} is a block of this wet bell's column that reaches into the air pocket. */
    public boolean covers(BlockPos pos) {
        // Compares block columns, not raw coordinates, so a position in the same column counts
        // even with a fractional bell X or Z.
        if (!wet()
                || pos.getX() != BlockPos.containing(getX(), 0, 0).getX()
                || pos.getZ() != BlockPos.containing(0, 0, getZ()).getZ()) return false;
        // A block counts if any part of it lies between the air floor and the crown; its top face
        // is pos.getY() + 1.
        return pos.getY() + 1 > airFrom() && pos.getY() < crown();
    }

    /**
     * The reading inside the bell: air at the pocket's pressure and oxygen partial pressure; the
     * water's other facts pass through.
     */
    public Reading reading(Reading water) {
        double atm = pocket().atm();
        return new Reading(Reading.Medium.AIR,
                Physics.atmToKpa(atm),
                water.temperatureC(),
                Physics.atmToKpa(Physics.ppO2Atm(atm)),
                water.depthM(), water.altitudeM(), water.zone(), water.salt(),
                water.floorM(), water.coverM(), water.trend());
    }

    /**
     * One stroke of the bellows. Adds {@link BellAir#stroke} litres, vents any excess, and says
     * what happened. A full dome answers with bubbles.
     */
    public Component pump() {
        if (!wet()) return Component.translatable("message.melnevex_tech.bell.pump_dry");
        BellAir.Pocket before = pocket();
        // BellAir decides the stroke from the current pocket pressure; zero or less means the pump
        // cannot push against it.
        double stroke = BellAir.stroke(before.atm());
        if (stroke <= 0) {
            return Component.translatable("message.melnevex_tech.bell.pump_too_deep",
                    String.format(Locale.ROOT, "%.1f", before.atm()),
                    String.format(Locale.ROOT, "%.1f", 6.5));
        }
        double full = BellAir.fullAt(rimAtm());
        // Checked before adding the stroke, so a stroke into a dome that was already full reports
        // bubbles even though vent caps the air.
        boolean wasFull = air >= full - 1e-6;
        // vent caps the air at what the dome holds at this rim pressure, so extra strokes are
        // lost.
        air = BellAir.vent(air + stroke, rimAtm());
        // Pushed to the client before building the reply so both sides agree.
        sync();
        BellAir.Pocket now = pocket();
        return Component.translatable(wasFull ? "message.melnevex_tech.bell.pump_bubbles" : "message.melnevex_tech.bell.pumped",
                Math.round(now.share() * 100),
                String.format(Locale.ROOT, "%.1f", now.atm()));
    }

    // ---------------------------------------------------------------- tests

    /** Test: sets the air, in litres at surface density. */
    public void setAirForTest(double litres) {
        air = litres;
        sync();
    }

    // ---------------------------------------------------------------- the air

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel server) airTick(server);
    }

    private void airTick(ServerLevel level) {
        // Runs first so WET, rim pressure and metres-per-atm are current for this tick's
        // breathing.
        measure(level);
        if (!wet()) {
            // Dry rim: the bell fills with air at the rim pressure.
            air = BellAir.fullAt(rimAtm());
        } else {
            // The pocket is taken before consumption, so this tick's breath rate uses the pressure
            // at the start of the tick.
            BellAir.Pocket pocket = pocket();
            // Count the riders and anyone else whose eyes are in the pocket.
            int breathing = 0;
            for (Entity rider : getPassengers()) {
                if (rider instanceof LivingEntity living && living.isAlive()
                        && inPocket(rider.getX(), rider.getEyeY(), rider.getZ())) {
                    breathing++;
                }
            }
            // Riders are skipped here because the first loop already counted them.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(getX() - 0.5, getY(), getZ() - 0.5, getX() + 0.5, crown(), getZ() + 0.5),
                    e -> e.isAlive() && !e.isSpectator() && e.getVehicle() != this)) {
                if (inPocket(e.getX(), e.getEyeY(), e.getZ())) breathing++;
            }
            // Air never drops below 0; vent also trims any excess if the rim pressure rose.
            air = BellAir.vent(Math.max(0, air - breathing * BellAir.breathPerTick(pocket.atm())), rimAtm());
        }
        // Only every HOSE_CHECK ticks, to keep block lookups rare.
        if (tickCount % HOSE_CHECK == 0) {
            setFlag(HOSE, hasPump(level));
        }
        sync();
        // The countdown only runs down while wet; it resumes from where it stopped after a dry
        // spell.
        if (--tellIn <= 0 && wet()) {
            tellIn = TELL;
            BellAir.Pocket p = pocket();
            double minutes = BellAir.minutesLeft(p, rimAtm(), metresPerAtm(), air);
            Component report = p.riderBreathes()
                    ? Component.translatable("message.melnevex_tech.bell.air",
                            String.format(Locale.ROOT, "%.1f", p.atm()),
                            Math.round(p.share() * 100),
                            minutes > 600 ? "600+" : Long.toString(Math.round(minutes)))
                    : Component.translatable("message.melnevex_tech.bell.flooded",
                            String.format(Locale.ROOT, "%.1f", p.atm()),
                            Math.round(p.share() * 100));
            for (Entity rider : getPassengers()) {
                if (rider instanceof Player player) player.sendOverlayMessage(report);
            }
        }
    }

    /** Measures the rim: whether it is under water, and the pressure there. */
    private void measure(ServerLevel level) {
        double rimY = getY();
        // Sampled just above the bell's Y so a rim sitting on a block boundary reads the block it
        // is in.
        BlockPos rim = BlockPos.containing(getX(), rimY + 0.05, getZ());
        PlanetFacts.Column facts = Environment.facts(level, rim.getX(), rim.getZ());
        double weather = Weather.pressureFactor(level);
        // Unloaded chunks count as dry, so the bell never loads a chunk to test the water.
        if (level.isLoaded(rim) && level.getFluidState(rim).is(FluidTags.WATER)) {
            int surface = Environment.water(level, rim, facts).surface();
            boolean salt = facts.salt(surface);
            double surfaceAtm = Physics.airPressureAtm(surface - facts.seaLevel()) * weather;
            setFlag(WET, true);
            entityData.set(DATA_MPA, (float) BellAir.metresPerAtm(salt));
            // Water depth is clamped at 0 so a rim above the reported surface adds no pressure.
            entityData.set(DATA_RIM_ATM, (float) BellAir.rimAtm(surfaceAtm, Math.max(0, surface - rimY), salt));
        } else {
            setFlag(WET, false);
            // Dry rim: ordinary air pressure at this height.
            entityData.set(DATA_RIM_ATM, (float) (Physics.airPressureAtm(rimY - facts.seaLevel()) * weather));
        }
    }

    /**
     * Whether a bellows pump sits on any face of the lift head except the bottom: the car knows the
     * head's position, so this is a handful of block lookups, not a scan.
     */
    private boolean hasPump(ServerLevel level) {
        BlockPos head = head();
        if (!level.isLoaded(head) || !(level.getBlockState(head).getBlock() instanceof LiftHeadBlock)) {
            return false;
        }
        for (Direction d : Direction.values()) {
            // Every face but the bottom counts, four sides and the top.
            if (d != Direction.DOWN && level.getBlockState(head.relative(d)).getBlock() instanceof BellowsPumpBlock) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flags share one synced byte; bit is WET or HOSE and the other bits are kept.
     */
    private void setFlag(int bit, boolean on) {
        byte f = entityData.get(DATA_FLAGS);
        entityData.set(DATA_FLAGS, (byte) (on ? f | bit : f & ~bit));
    }

    private void sync() {
        // Only update the synced value when it has really changed.
        float shown = (float) air;
        // The 0.001 threshold stops every tiny change to the double from resending the value.
        if (Math.abs(entityData.<Float>get(DATA_AIR) - shown) > 0.001) entityData.set(DATA_AIR, shown);
    }

    // ---------------------------------------------------------------- riding

    @Override
    protected Component aboardMessage() {
        return Component.translatable("message.melnevex_tech.bell.aboard");
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.fixed(1.0F, 2.5F);
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    // ---------------------------------------------------------------- registry

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        DivingBells.add(this);
    }

    @Override
    public void onRemovedFromLevel() {
        // Unregistered before the parent runs, while level() still names the level it was added
        // under.
        DivingBells.remove(this);
        super.onRemovedFromLevel();
    }

    // ---------------------------------------------------------------- persistence

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putDouble("air_l", air);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // Saves without the key start at the default 2500 L; sync pushes the loaded value to the
        // client.
        air = in.getDoubleOr("air_l", 2500.0);
        sync();
    }
}
