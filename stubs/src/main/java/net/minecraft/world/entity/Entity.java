// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what this project calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * Position, rotation, motion and riding are kept in plain fields, and tick() is empty, so nothing
 * runs the fire, fluid and portal updates of Minecraft's base tick.
 */
public abstract class Entity extends AttachmentHolder {
    /** Brings a removed entity back, as when the client keeps its player across a world swap. */
    public void revive() { removed = false; }
    /**
     * partialTick is ignored and the current look vector is returned, whereas Minecraft blends the
     * previous and current rotations.
     */
    public net.minecraft.world.phys.Vec3 getViewVector(float partialTick) { return getLookAngle(); }
    public float getPickRadius() { return 0.0F; }
    public boolean isAttackable() { return true; }
    /**
     * The flag is dropped, unlike Minecraft, which stores it in synched data to turn gravity off.
     */
    public void setNoGravity(boolean noGravity) { }
    /** Position at the start of the tick, for drawing between ticks. */
    public double xo;
    public double yo;
    public double zo;
    /** Whether the entity is drawn burning. */
    public boolean displayFireAnimation() { return isOnFire(); }
    /** Eye position between the last tick and this one; the stand-in draws at the current position. */
    public net.minecraft.world.phys.Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public MoveSimulationType getMoveSimulationType() { return MoveSimulationType.NONE; }
    protected InterpolationHandler createInterpolationHandler() { return LinearInterpolationHandler.create(this, 3); }
    public net.minecraft.network.syncher.SynchedEntityData getEntityData() {
        return entityData;
    }
    /** The entity, then its passengers and theirs, depth first. */
    public java.util.stream.Stream<Entity> getSelfAndPassengers() {
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(this),
                getPassengers().stream().flatMap(Entity::getSelfAndPassengers));
    }

    /** Every passenger, and theirs, not counting the entity itself. */
    public Iterable<Entity> getIndirectPassengers() {
        return getSelfAndPassengers().skip(1).toList();
    }

    public boolean isVehicle() {
        return !getPassengers().isEmpty();
    }

    public int countPlayerPassengers() {
        return (int) getSelfAndPassengers().skip(1).filter(e -> e instanceof net.minecraft.world.entity.player.Player).count();
    }
    /** The bottom of the stack the entity rides in: itself when it rides nothing. */
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.getVehicle() != null) {
            root = root.getVehicle();
        }
        return root;
    }
    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(net.minecraft.util.Mth.floor(getX()) >> 4, net.minecraft.util.Mth.floor(getZ()) >> 4);
    }
    public double xOld;
    public double yOld;
    public double zOld;

    /** Where the entity stood at the start of this tick. */
    public net.minecraft.world.phys.Vec3 oldPosition() {
        return new net.minecraft.world.phys.Vec3(xOld, yOld, zOld);
    }

    /** Takes the present position as where the entity stood at the start of the tick. */
    public void setOldPosAndRot() {
        xOld = getX();
        yOld = getY();
        zOld = getZ();
    }
    public boolean mayInteract(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) { return true; }
    // Riding: a vehicle and its passengers, kept in fields.
    private Entity vehicle;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
    protected boolean noPhysics;
    @FunctionalInterface public interface MoveFunction { void accept(Entity entity, double x, double y, double z); }
    public java.util.List<Entity> getPassengers() { return java.util.List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean startRiding(Entity vehicle) { if (vehicle == null || vehicle == this || this.vehicle == vehicle || !vehicle.canAddPassenger(this)) return false; stopRiding(); this.vehicle = vehicle; vehicle.addPassenger(this); return true; }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    protected void addPassenger(Entity passenger) { passengers.add(passenger); }
    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }
    public void ejectPassengers() { for (Entity passenger : getPassengers()) passenger.stopRiding(); }
    /**
     * The rider is put exactly at the vehicle's position, unlike Minecraft, which offsets it by
     * the vehicle's passenger attachment point.
     */
    protected void positionRider(Entity passenger, MoveFunction move) { move.accept(passenger, getX(), getY(), getZ()); }
    public final void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    public boolean shouldRiderSit() { return true; }
    /**
     * The vehicle's own position is returned, whereas Minecraft returns its x and z at the top of
     * its bounding box.
     */
    public Vec3 getDismountLocationForPassenger(net.minecraft.world.entity.LivingEntity passenger) { return position(); }
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith(Entity other) { return false; }
    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() { return net.minecraft.world.level.material.PushReaction.NORMAL; }
    protected double getDefaultGravity() { return 0.0; }
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }
    public void onAddedToLevel() { }
    public void onRemovedFromLevel() { }
    public boolean isIgnoringBlockTriggers() { return false; }
    public boolean shouldRender(double x, double y, double z) { return true; }
    public void onSyncedDataUpdated(java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> updated) { }
    public int invulnerableTime;
    private boolean invisible;
    public void clearFire() { remainingFireTicks = 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isInWaterOrRain() { return isInWater() || level() != null && level().isRainingAt(blockPosition()); }
    public net.minecraft.network.chat.Component getCustomName() { return customName; }
    public void setInvulnerableTime(int ticks) { this.invulnerableTime = ticks; }
    public net.minecraft.world.phys.HitResult pick(double reach, float partialTick, boolean fluids) { net.minecraft.world.phys.Vec3 eye = getEyePosition(); net.minecraft.world.phys.Vec3 end = eye.add(getLookAngle().scale(reach)); return level().clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE, fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this)); }
    public float yRotO;
    public float xRotO;
    public void stopRiding() { if (vehicle != null) { Entity left = vehicle; vehicle = null; left.removePassenger(this); } }
    /**
     * The id is ignored, unlike Minecraft, which replaces it, so getId keeps the counter value
     * from construction.
     */
    public void setId(int id) { }
    private Pose pose = Pose.STANDING;
    public void setPose(Pose pose) { this.pose = pose; }
    public EntityDimensions getDimensions(Pose pose) { return EntityDimensions.scalable(getBbWidth(), getBbHeight()); }
    /** Why it was removed, or {@code null} while it is in the world. */
    public RemovalReason getRemovalReason() { return isRemoved() ? RemovalReason.DISCARDED : null; }
    public Pose getPose() { return pose; }
    /** Kills it outright. */
    public void kill(net.minecraft.server.level.ServerLevel level) { remove(RemovalReason.KILLED); }
    /** Starts the wait before the entity may use a portal again (300 ticks, as the game's default); the stand-in keeps no wait. */
    public void setPortalCooldown() {
    }

    public void setPortalCooldown(int ticks) {
    }

    /** Whether the entity may be moved from one level to another; the stand-in allows any living move. */
    public boolean canTeleport(net.minecraft.server.level.ServerLevel from, net.minecraft.server.level.ServerLevel to) {
        return !isRemoved();
    }
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, net.minecraft.world.phys.Vec3 target) { net.minecraft.world.phys.Vec3 d = target.subtract(anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position()); double h = Math.sqrt(d.x * d.x + d.z * d.z); setXRot((float) -Math.toDegrees(Math.atan2(d.y, h))); setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0F); }
    /** The horizontal direction the entity faces, from its yaw. */
    public net.minecraft.core.Direction getDirection() {
        int quarter = net.minecraft.util.Mth.floor(getYRot() / 90.0 + 0.5) & 3;
        return switch (quarter) {
            case 0 -> net.minecraft.core.Direction.SOUTH;
            case 1 -> net.minecraft.core.Direction.WEST;
            case 2 -> net.minecraft.core.Direction.NORTH;
            default -> net.minecraft.core.Direction.EAST;
        };
    }
    /**
     * Moves the entity into {@code level} at the position and rotation given; relative flags are ignored by the stand-in.
     * Another level is asked first (EntityTravelToDimensionEvent, a cancel keeps it here) and a player's arrival told after.
     */
    public boolean teleportTo(net.minecraft.server.level.ServerLevel level, double x, double y, double z,
                              java.util.Set<Relative> relatives, float yaw, float pitch, boolean resetCamera) {
        Level from = level();
        if (level != from) {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) return false;
            if (from != null) from.takeOut(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
        if (level != from && from != null && this instanceof net.minecraft.world.entity.player.Player player) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(player, from.dimension(), level.dimension()));
        }
        return true;
    }
    /**
     * The same entity is always returned, whereas Minecraft moves a non-player entity to another
     * level by making a copy there and removing this one.
     */
    public Entity teleport(net.minecraft.world.level.portal.TeleportTransition transition) { Vec3 to = transition.position(); if (!teleportTo(transition.newLevel(), to.x, to.y, to.z, java.util.Set.of(), transition.yRot(), transition.xRot(), false)) return null; setDeltaMovement(transition.deltaMovement()); transition.postTeleportTransition().onTransition(this); return this; }
    private boolean sprinting;

    public boolean isSprinting() { return sprinting; }

    /**
     * Always false here, while Minecraft reads the swimming flag from synched data.
     */
    public boolean isSwimming() { return false; }
    private int ticksFrozen;

    public int getTicksFrozen() { return ticksFrozen; }

    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }
    /**
     * Always false here, as are isInLava, isInWater and isUnderWater; Minecraft works them out
     * from the fluids around the entity.
     */
    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) { return false; }
    public boolean isInLava() { return false; }
    /** Struck by lightning: set alight. */
    public void thunderHit(net.minecraft.server.level.ServerLevel level, LightningBolt bolt) { igniteForSeconds(8.0F); }
    private final java.util.Set<String> entityTags = new java.util.HashSet<>();

    public java.util.Set<String> entityTags() { return entityTags; }

    /**
     * There is no cap, unlike Minecraft, which refuses a new tag once the entity holds 1024.
     */
    public boolean addTag(String tag) { return entityTags.add(tag); }
    public double getY(double scale) { return getY() + getBbHeight() * scale; }
    public int getBlockX() { return blockPosition().getX(); }
    public int getBlockY() { return blockPosition().getY(); }
    public int getBlockZ() { return blockPosition().getZ(); }
    public boolean syncVelocity;
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }
    protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    public int tickCount;
    protected net.minecraft.network.syncher.SynchedEntityData entityData = new net.minecraft.network.syncher.SynchedEntityData();
    private net.minecraft.world.phys.Vec3 deltaMovement = net.minecraft.world.phys.Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private int remainingFireTicks;
    private net.minecraft.nbt.CompoundTag persistentData;
    private net.minecraft.network.chat.Component customName;
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isInWater() { return false; }
    public boolean isUnderWater() { return false; }
    public net.minecraft.world.phys.AABB getBoundingBox() { return new net.minecraft.world.phys.AABB(getX() - getBbWidth() / 2, getY(), getZ() - getBbWidth() / 2, getX() + getBbWidth() / 2, getY() + getBbHeight(), getZ() + getBbWidth() / 2); }
    public float getBbWidth() { return getType() == null ? 0.6F : getType().getWidth(); }
    public float getBbHeight() { return getType() == null ? 1.8F : getType().getHeight(); }
    public net.minecraft.world.phys.Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(net.minecraft.world.phys.Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new net.minecraft.world.phys.Vec3(x, y, z); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(double x, double y, double z) { double dx = getX() - x, dy = getY() - y, dz = getZ() - z; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(net.minecraft.world.phys.Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public net.minecraft.world.phys.Vec3 getEyePosition() { return new net.minecraft.world.phys.Vec3(getX(), getEyeY(), getZ()); }
    public net.minecraft.world.phys.Vec3 getLookAngle() { double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot); return new net.minecraft.world.phys.Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getXRot(float partialTick) { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void igniteForSeconds(float seconds) { if (!fireImmune()) remainingFireTicks = Math.max(remainingFireTicks, Math.round(seconds * 20)); }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public boolean fireImmune() { return getType() != null && getType().fireImmune(); }
    public boolean isSpectator() { return false; }
    private boolean shiftKeyDown;
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    /**
     * Always false even though ticksFrozen is kept, unlike Minecraft, where it turns true once
     * ticksFrozen reaches the freezing threshold.
     */
    public boolean isFullyFrozen() { return false; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(net.minecraft.network.chat.Component name) { this.customName = name; }
    public double getRandomX(double scale) { return getX() + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale; }
    public double getRandomY() { return getY() + getBbHeight() * random.nextDouble(); }
    public double getRandomZ(double scale) { return getZ() + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale; }
    public net.minecraft.util.RandomSource getRandom() { return random; }
    /**
     * The reason is dropped and the entity discarded, unlike Minecraft, which records the given
     * reason.
     */
    public void remove(RemovalReason reason) { discard(); }
    public net.minecraft.nbt.CompoundTag getPersistentData() { if (persistentData == null) persistentData = new net.minecraft.nbt.CompoundTag(); return persistentData; }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public boolean canUsePortal(boolean allowPassengers) { return true; }
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) { return getType() != null && getType().is(tag); }
    public net.minecraft.core.Holder<EntityType<?>> typeHolder() { return getType().builtInRegistryHolder(); }
    public void snapTo(net.minecraft.world.phys.Vec3 pos) { setPos(pos); }
    public void snapTo(double x, double y, double z) { setPos(x, y, z); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); this.yRot = yRot; this.xRot = xRot; }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public void resetFallDistance() { }
    /**
     * Nothing is played, unlike Minecraft, which plays the sound at the entity unless it is
     * silent.
     */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) { }
    /**
     * Only subclass data and attachments are written, unlike Minecraft, which also writes
     * position, motion, rotation, UUID and other base fields.
     */
    public boolean saveWithoutId(net.minecraft.world.level.storage.ValueOutput output) { addAdditionalSaveData(output); serializeAttachments(output); return true; }
    public void load(net.minecraft.world.level.storage.ValueInput input) { readAdditionalSaveData(input); deserializeAttachments(input); }
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) { }
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) { }
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) { }
    protected void checkFallDamage(double yMovement, boolean onGround, net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos) { }
    /** The entity's own step; the level counts its ticks before calling it. */
    public void tick() { }
    /**
     * Even an empty stack is spawned, with no pickup delay; Minecraft returns null for an empty
     * stack and sets the default delay.
     */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack stack) { net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack); level.addFreshEntity(item); return item; }
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private boolean removed;

    protected Entity() {
        this(null, null);
    }

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Its custom name, else its type's name. */
    public Component getName() {
        return hasCustomName() ? getCustomName() : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        this.position = pos;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Removes the entity; one in a level is told it left it. */
    public void discard() {
        if (removed) return;
        removed = true;
        if (level != null) onRemovedFromLevel();
    }

    public boolean isAlive() {
        return !removed;
    }

    /** Chat to this entity; only players keep what is sent to them. */
    public void sendSystemMessage(Component message) {
    }
}
