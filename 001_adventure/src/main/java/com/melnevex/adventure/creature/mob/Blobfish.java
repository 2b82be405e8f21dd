/*
 * Deep-water fish that stops in place once the water pressure around it falls below what it
 * tolerates. On the server, aiStep samples pressure every ten ticks through Environment.read and
 * compares it with the species' Tolerance minimum, or 40 when the species has none. When the
 * pressure is too low, decompress switches the creature's action to DECOMPRESSED. That action then
 * turns on a top-priority goal that holds the fish still, and it turns off the upward lift in
 * travelInWater. The decompressed state is kept in save data and in bucket tags. The synced bucket
 * flag keeps a released fish from despawning.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.CreatureAction;
import com.melnevex.adventure.creature.CreatureItems;
import com.melnevex.adventure.creature.PassiveCreature;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Tolerance;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Bucketable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Passive deep-water fish. Below the pressure it tolerates it decompresses: it stops moving
 * and no longer keeps itself off the floor. Can be caught in a bucket.
 */
public class Blobfish extends PassiveCreature implements Bucketable {

	/**
	 * Synced flag for a fish that was released from a bucket. While it is set, removeWhenFarAway
	 * returns false and requiresCustomPersistence returns true, and save data stores it under
	 * "FromBucket".
	 */
	private static final EntityDataAccessor<Boolean> FROM_BUCKET = SynchedEntityData.defineId(
			Blobfish.class,
			EntityDataSerializers.BOOLEAN
	);

	/** Least pressure used when the species has no tolerance entry. */
	private static final double LEAST_ATM = 40;
	/**
	 * Height in blocks, measured by heightAboveFloor, below which an intact fish is pushed upward.
	 */
	private static final double HOVER = 1.0;
	
	/**
	 * Added to the vertical delta movement once per travelInWater call while the fish is below
	 * HOVER.
	 */
	private static final double LIFT = 0.008;

	public Blobfish(EntityType<? extends Blobfish> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return passiveAttributes(8.0, 0.2);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder entityData) {
		super.defineSynchedData(entityData);
		// An accessor has to be defined here before entityData can read it; with the default
		// false, a newly spawned fish counts as not from a bucket.
		entityData.define(FROM_BUCKET, false);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putBoolean("FromBucket", fromBucket());
		// Stored as a boolean taken from action(), so the file records only whether the fish is
		// decompressed.
		output.putBoolean("Decompressed", decompressed());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		setFromBucket(input.getBooleanOr("FromBucket", false));
		// A missing key leaves the fish intact; a true value reapplies the action without
		// replaying the particles or sound of decompress.
		if (input.getBooleanOr("Decompressed", false)) {
			act(CreatureAction.DECOMPRESSED, 0);
		}
	}

	@Override
	public Set<CreatureAction> actions() {
		// DECOMPRESSED is the only action this creature declares.
		return EnumSet.of(CreatureAction.DECOMPRESSED);
	}

	public boolean decompressed() {
		return action() == CreatureAction.DECOMPRESSED;
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Pressure sampling and decompression run only on the server; the client just does the
		// base step.
		if (!(level() instanceof ServerLevel level)) {
			return;
		}
		// Checked every ten ticks, staggered by entity id.
		if (!decompressed() && (tickCount + getId()) % 10 == 0
				&& Environment.read(level, blockPosition()).pressureAtm() < leastPressure()) {
			// With getId() 7, the check runs when tickCount is 3, 13, 23 and so on; a decompressed
			// fish skips it, so decompress runs once per change of state.
			decompress(level);
		}
	}

	/**
	 * The least pressure the species tolerates, or {@link #LEAST_ATM} when it has no tolerance.
	 */
	private double leastPressure() {
		Tolerance tolerance = Tolerance.of(getType());
		// Tolerance.of can yield null, and then the constant applies; otherwise the lower bound of
		// the species' pressure range is used.
		return tolerance != null ? tolerance.pressureAtm().min() : LEAST_ATM;
	}

	private void decompress(ServerLevel level) {
		act(CreatureAction.DECOMPRESSED, 0);
		// Drops the current path at once rather than waiting for the holding goal to start.
		getNavigation().stop();
		// Sends 14 particles, bubbles in water and slime otherwise, a quarter block above the feet
		// with a spread of 0.25, 0.2, 0.25 and speed 0.05.
		level.sendParticles(isInWater() ? ParticleTypes.BUBBLE : ParticleTypes.ITEM_SLIME,
				getX(), getY() + 0.25, getZ(), 14, 0.25, 0.2, 0.25, 0.05);
		playSound(SoundEvents.SLIME_SQUISH_SMALL, 1.0F, 0.7F);
	}

	@Override
	protected void addGoals() {
		// Once decompressed, this goal holds movement, looking and jumping so the fish stays still.
		goalSelector.addGoal(0, new Goal() {
			{
				// Claiming all three flags makes the goal selector block lower-priority goals that
				// need movement, looking or jumping.
				setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
			}

			@Override
			public boolean canUse() {
				// With no canContinueToUse override, Goal's default re-checks canUse, so the goal
				// stays active for as long as the fish is decompressed.
				return decompressed();
			}

			@Override
			public void start() {
				getNavigation().stop();
				// setWait clears any position the move control still wants, so the fish does not
				// drift toward an old target.
				getMoveControl().setWait();
			}
		});
	}

	/**
	 * An intact fish closer than {@link #HOVER} to the floor gets a small upward push.
	 */
	@Override
	protected void travelInWater(Vec3 input, double baseGravity, boolean isFalling, double oldY) {
		super.travelInWater(input, baseGravity, isFalling, oldY);
		// Runs after the vanilla water motion, so the lift is added to the result of that step.
		if (!decompressed() && heightAboveFloor() < HOVER) {
			setDeltaMovement(getDeltaMovement().add(0, LIFT, 0));
		}
	}

	/**
	 * Scans the fish's own block and the three blocks below it. The first block that is not water,
	 * or that has a collision shape, counts as the floor, and the method returns the height of the
	 * feet above that block's top. For example, at y 64.3 over stone at 63 it returns 0.3, which
	 * is below HOVER. If the fish's own block is not water, the result is negative and also counts
	 * as below HOVER. Four blocks of open water give 4, so no lift is added.
	 */
	private double heightAboveFloor() {
		BlockPos.MutableBlockPos pos = blockPosition().mutable();
		for (int down = 0; down <= 3; ++down) {
			if (!level().getFluidState(pos).is(FluidTags.WATER)
					|| !level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()) {
				return getY() - (pos.getY() + 1);
			}
			pos.move(0, -1, 0);
		}
		return 4;
	}

	// -- Bucketable ---------------

	@Override
	public boolean removeWhenFarAway(double distSqr) {
		// The fish may despawn only when it was not released from a bucket, has no custom name and
		// is not marked persistent.
		return !fromBucket() && !hasCustomName() && !isPersistenceRequired();
	}

	@Override
	public boolean requiresCustomPersistence() {
		return super.requiresCustomPersistence() || fromBucket();
	}

	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		// Bucket pickup is tried first; when it gives no result, the base interaction applies.
		return Bucketable.bucketMobPickup(player, hand, this)
				.orElse(super.mobInteract(player, hand));
	}

	@Override
	public boolean fromBucket() {
		return entityData.get(FROM_BUCKET);
	}

	@Override
	public void setFromBucket(boolean fromBucket) {
		entityData.set(FROM_BUCKET, fromBucket);
	}

	@Override
	public void saveToBucketTag(ItemStack bucket) {
		Bucketable.saveDefaultDataToBucketTag(this, bucket);
		// Runs after the default bucket data is written, so that Age and the decompressed state
		// are added to the same entity-data component.
		CustomData.update(DataComponents.BUCKET_ENTITY_DATA, bucket, tag -> {
			tag.putInt("Age", getAge());
			tag.putBoolean("Decompressed", decompressed());
		});
	}

	@Override
	public void loadFromBucketTag(CompoundTag tag) {
		Bucketable.loadDefaultDataFromBucketTag(this, tag);
		// A missing Age reads as 0, and a missing Decompressed key leaves the fish intact, as in
		// readAdditionalSaveData.
		setAge(tag.getIntOr("Age", 0));
		if (tag.getBooleanOr("Decompressed", false)) {
			act(CreatureAction.DECOMPRESSED, 0);
		}
	}

	@Override
	public ItemStack getBucketItemStack() {
		return new ItemStack(CreatureItems.BLOBFISH_BUCKET.get());
	}

	@Override
	public SoundEvent getPickupSound() {
		return SoundEvents.BUCKET_FILL_FISH;
	}

}
