package com.melnevex.tech.travel.lift;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A car hung on a rope from a lift head: a diving bell or a balance car. The head moves it (on
 * the server) and it carries its riders standing on its floor. It knows its head and its kind;
 * its weight on the rope is {@link #sideKg()}.
 */
public abstract class LiftCar extends Entity {

    /**
     * Kind and head are synced entity data, so the client also reads the kind's floor height.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND =
            SynchedEntityData.defineId(LiftCar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<BlockPos> DATA_HEAD =
            SynchedEntityData.defineId(LiftCar.class, EntityDataSerializers.BLOCK_POS);

    /** What a standing rider weighs on the floor, kg. */
    public static final double RIDER_KG = 80.0;

    protected LiftCar(EntityType<? extends LiftCar> type, Level level) {
        super(type, level);
        // The head sets the car's position directly; the car does not collide.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(DATA_KIND, 0);
        // These stand until hangFrom or a load sets them: the first kind and the origin.
        data.define(DATA_HEAD, BlockPos.ZERO);
    }

    public LiftKind kind() {
        LiftKind[] all = LiftKind.values();
        // Clamped so that an out-of-range stored ordinal picks the first or last kind instead of
        // throwing.
        return all[Math.clamp(entityData.get(DATA_KIND), 0, all.length - 1)];
    }

    /** The head block this car hangs from. */
    public BlockPos head() {
        return entityData.get(DATA_HEAD);
    }

    /** Ties the car to its head; called once, when the head hangs it. */
    public void hangFrom(BlockPos head, LiftKind kind) {
        entityData.set(DATA_KIND, kind.ordinal());
        entityData.set(DATA_HEAD, head.immutable());
    }

    /**
     * The head moves the car to {@code y}; riders go with it. {@code speed} (m/s along the rope,
     * positive going down) is what the head is running at; the car keeps no record of it.
     */
    public void moveTo(double y, double speed) {
        setPos(getX(), y, getZ());
        // Riders are placed at once, so they move with the car in the same call.
        for (Entity rider : getPassengers()) positionRider(rider);
    }

    /** The weight on this side of the rope: the car and every rider standing in it. */
    public double sideKg() {
        double kg = kind().kg;
        for (Entity rider : getPassengers()) {
            // Only living riders add weight, 80 kg each whatever they are. Two players add 160 kg
            // to the kind's own weight.
            if (rider instanceof LivingEntity) kg += RIDER_KG;
        }
        return kg;
    }

    /** Said to a rider who boards. */
    protected Component aboardMessage() {
        return Component.translatable("message.melnevex_tech.lift.aboard");
    }

    /** Riders stand on the car's floor. */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        // Riders' feet go at the kind's floor height above the car's Y.
        move.accept(passenger, getX(), getY() + kind().floor(), getZ());
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // At most four riders.
        return getPassengers().size() < 4;
    }

    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        positionRider(passenger);
        // Sent only from the server, so the message goes out once.
        if (!level().isClientSide() && passenger instanceof Player player) {
            player.sendOverlayMessage(aboardMessage());
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Sneaking, or already riding something, passes the use on.
        if (player.isSecondaryUseActive() || player.isPassenger()) return InteractionResult.PASS;
        // Boarding happens on the server; the client only reports success.
        if (!level().isClientSide()) return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick() {
        super.tick();
        // A car whose head is gone falls off its rope: it is removed, its riders let off.
        if (level() instanceof ServerLevel server && tickCount % 20 == 0 && server.isLoaded(head())
                && !(server.getBlockEntity(head()) instanceof LiftHead)) {
            ejectPassengers();
            discard();
        }
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // The head is saved as three ints. On load, each missing one reads 0 and a missing kind
        // reads the first kind.
        out.putInt("kind", kind().ordinal());
        out.putInt("head_x", head().getX());
        out.putInt("head_y", head().getY());
        out.putInt("head_z", head().getZ());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        entityData.set(DATA_KIND, in.getIntOr("kind", 0));
        entityData.set(DATA_HEAD, new BlockPos(in.getIntOr("head_x", 0), in.getIntOr("head_y", 0), in.getIntOr("head_z", 0)));
    }
}
