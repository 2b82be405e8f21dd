/*
 * Projects a sphere around the block and, on each powered tick, applies its rules: extra random
 * ticks and slowed falls in project, and a place in RealityContent.PROJECTORS so the spawn check
 * can ask blocksSpawnAt. The "set" and "power" ops change the settings, and serverTick picks the
 * status from on and from whether the draw is paid. The status is worked out again on every tick
 * and is not saved, so after a load it is OFF until the first tick. The data readings mirror the
 * settings for ZoneProjectorMenu.
 */
package com.melnevex.tech.reality;

import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The zone projector: projects rules over a sphere around itself (radius 4 to 16): faster growth
 * (extra random ticks, level 0 to 4 for x1 to x5), no mob spawns, and low gravity (falls slowed,
 * no fall damage). Its draw grows with the zone and the rules on; off or unpowered, nothing holds.
 */
public final class ZoneProjectorBlockEntity extends RealityMachineBlockEntity {

    /** What the projector is doing. */
    public enum Status { PROJECTING, OFF, NO_POWER }

    /**
     * Radius and growth are clamped to these ranges both in "set" and on load.
     */
    public static final int MIN_RADIUS = 4, MAX_RADIUS = 16, MAX_GROWTH = 4;
    public static final long CAPACITY_MJ = 20_000_000;
    public static final long BASE_MW = 1_000;

    private Status status = Status.OFF;
    private boolean on = true;
    private int radius = 8;
    private int growth;
    private boolean noSpawns;
    private boolean lowGravity;
    /**
     * The last draw paid, kept for the readings and the "status" op; it is 0 whenever the
     * projector is not projecting.
     */
    private long drawMw;

    /**
     * Nine slots in order. The last holds the draw divided by 100, e.g. 9_000 mW reads as 90.
     */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .clamped(() -> power.storedMillijoules() / 1000)
            .clamped(() -> power.capacityMillijoules() / 1000)
            .flag(() -> on)
            .add(() -> radius)
            .add(() -> growth)
            .flag(() -> noSpawns)
            .flag(() -> lowGravity)
            .clamped(() -> drawMw / 100);

    public ZoneProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(RealityContent.PROJECTOR_ENTITY.get(), pos, state, new MachinePower(CAPACITY_MJ, 2_000), "zone_projector", "Zone projector");
    }

    public Status status() {
        return status;
    }

    /** Whether the zone, while projecting, keeps mobs from spawning at {@code pos}. */
    public boolean blocksSpawnAt(BlockPos pos) {
        // distSqr compares squared block distances, so radius 8 covers positions within 64.
        // Requiring PROJECTING means a projector that has gone off or lost power stays in
        // PROJECTORS but blocks nothing.
        return status == Status.PROJECTING && noSpawns && pos.distSqr(worldPosition) <= (double) radius * radius;
    }

    /** What the zone draws: more for a wider zone and for each rule on. */
    public long drawMilliwatts() {
        // For example, radius 8, growth 2, no spawns on and low gravity off gives 1_000 + 2_000 +
        // 4_000 + 2_000 = 9_000 mW; with every setting at its maximum it is 18_000 mW.
        return BASE_MW + radius * 250L + growth * 2_000L + (noSpawns ? 2_000 : 0) + (lowGravity ? 3_000 : 0);
    }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        if (!on) {
            status = Status.OFF;
            drawMw = 0;
            power.run(0);
        } else if (!power.run(drawMilliwatts())) {
            status = Status.NO_POWER;
            drawMw = 0;
        } else {
            status = Status.PROJECTING;
            // Added on every projecting tick; the set ignores repeats.
            RealityContent.PROJECTORS.add(this);
            drawMw = drawMilliwatts();
            project(level);
        }
        showLit(level, state, status == Status.PROJECTING);
    }

    private void project(ServerLevel level) {
        double r2 = (double) radius * radius;
        // Takes growth × 3 samples per tick (12 at growth 4) from a cube 2r + 1 wide. Samples
        // outside the sphere or in unloaded chunks are skipped, so fewer blocks actually tick.
        for (int i = 0; i < growth * 3; i++) {
            BlockPos at = worldPosition.offset(level.random.nextInt(2 * radius + 1) - radius,
                    level.random.nextInt(2 * radius + 1) - radius, level.random.nextInt(2 * radius + 1) - radius);
            if (at.distSqr(worldPosition) > r2 || !level.isLoaded(at)) continue;
            BlockState there = level.getBlockState(at);
            // Only states that tick randomly get the extra tick.
            if (there.isRandomlyTicking()) there.randomTick(level, at, level.random);
        }
        if (lowGravity) {
            // The inflated box is a cube around the block; the distance check below trims it to
            // the sphere, measured from the block's centre.
            AABB box = new AABB(worldPosition).inflate(radius);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box)) {
                if (e.distanceToSqr(Vec3.atCenterOf(worldPosition)) > r2) continue;
                Vec3 v = e.getDeltaMovement();
                // Only downward speed faster than 0.1 is capped at 0.1; rising and slower falling
                // are left alone.
                if (v.y < -0.1) {
                    e.setDeltaMovement(v.x, -0.1, v.z);
                    // Marks the velocity to be sent to clients, so they see the slowed fall.
                    e.syncVelocity = true;
                }
                // Fall distance is cleared on every tick inside the zone, so no fall damage builds
                // up.
                e.resetFallDistance();
            }
        }
    }

    // ---- device ---------------------------------------------------------------------------------

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "Whether it projects, the zone and its rules."),
                OpSpec.of("set", "set(radius, growth, no_spawns, low_gravity): the zone and its rules."),
                OpSpec.of("power", "power(on): switch the projector."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> out = status(status);
                out.put("radius", radius);
                out.put("growth", growth);
                out.put("no_spawns", noSpawns);
                out.put("low_gravity", lowGravity);
                out.put("watts", drawMw / 1000.0);
                yield out;
            }
            case "set" -> {
                // The arguments are positional and each is optional: set(12) changes only the
                // radius, and set(40) clamps the radius to 16.
                if (!args.isEmpty()) radius = Math.clamp(DimensionCreatorRules.number(args.get(0)), MIN_RADIUS, MAX_RADIUS);
                if (args.size() > 1) growth = Math.clamp(DimensionCreatorRules.number(args.get(1)), 0, MAX_GROWTH);
                // Only a Boolean true turns a rule on; any other value turns it off.
                if (args.size() > 2) noSpawns = Boolean.TRUE.equals(args.get(2));
                if (args.size() > 3) lowGravity = Boolean.TRUE.equals(args.get(3));
                setChanged();
                yield true;
            }
            case "power" -> {
                // Calling "power" with no arguments switches the projector on.
                on = args.isEmpty() || Boolean.TRUE.equals(args.getFirst());
                setChanged();
                yield on;
            }
            default -> throw noSuchOp(op);
        };
    }

    // ---- menu and saving -------------------------------------------------------------------------

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The server-side menu gets the live readings and the position that stillValid checks.
        return new ZoneProjectorMenu(id, inventory, data, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putBoolean("On", on);
        out.putInt("Radius", radius);
        out.putInt("Growth", growth);
        out.putBoolean("NoSpawns", noSpawns);
        out.putBoolean("LowGravity", lowGravity);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Missing keys give on and radius 8. The clamps pull saved values outside the allowed
        // ranges back into them.
        on = in.getBooleanOr("On", true);
        radius = Math.clamp(in.getIntOr("Radius", 8), MIN_RADIUS, MAX_RADIUS);
        growth = Math.clamp(in.getIntOr("Growth", 0), 0, MAX_GROWTH);
        noSpawns = in.getBooleanOr("NoSpawns", false);
        lowGravity = in.getBooleanOr("LowGravity", false);
    }
}
