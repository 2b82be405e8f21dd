package com.melnevex.adventure.creature;

import com.melnevex.adventure.creature.goal.SummonMinds;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The body of a summoned creature - hollow thrall, carrion wing or bone hound.
 * It obeys its caster's orders, guarding or following, never despawns or drops
 * experience, and fades once it is left without a bond.
 */
public abstract class SummonedCreature extends PathfinderMob implements Acting, Summons.Body {

	/**
	 * Synced to clients so they can show the current gesture; stores the action's ordinal, so
	 * CreatureAction must stay within a byte and keep its order.
	 */
	private static final EntityDataAccessor<Byte> DATA_ACTION =
			SynchedEntityData.defineId(SummonedCreature.class, EntityDataSerializers.BYTE);

	/**
	 * Cached by movement(); stays null until first asked, which can happen during the super
	 * constructor.
	 */
	private Creature.Movement movement;
	/**
	 * Counts down to zero in aiStep; zero means no timed action is running.
	 */
	private int actionTicks;
	/**
	 * Counts up only while unbound and is saved, so a reload does not restart the minute.
	 */
	private int unboundTicks;

	protected SummonedCreature(EntityType<? extends SummonedCreature> type, Level level) {
		super(type, level);
		// movement() is called here, so its lazy cache is what makes the field usable this early.
		CreatureMotion.pathCosts(this, movement());
		MoveControl move = CreatureMotion.moveControl(this, creature());
		// A null control keeps the one set up by the superclass.
		if (move != null) this.moveControl = move;
		LookControl look = CreatureMotion.lookControl(this, movement());
		if (look != null) this.lookControl = look;
		setCanPickUpLoot(false);
	}

	/**
	 * The shared attributes of every summoned creature: health, speed and bite,
	 * and the sight to keep up with the caster.
	 */
	public static AttributeSupplier.Builder summonedAttributes(double health, double speed, double damage) {
		// FOLLOW_RANGE 16 matches SummonMinds.NEAR, the reach used when looking for hostiles near
		// the caster.
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, health)
				.add(Attributes.MOVEMENT_SPEED, speed)
				.add(Attributes.ATTACK_DAMAGE, damage)
				.add(Attributes.FOLLOW_RANGE, 16.0);
	}

	@Override
	public Creature<?> creature() {
		return Creatures.of(getType());
	}

	/** {@inheritDoc} Resolved once, the way <em>this</em> body moves. */
	@Override
	public Creature.Movement movement() {
		// Creature movement never changes for a body, so it is resolved once.
		if (movement == null) movement = creature().movement();
		return movement;
	}

	@Override
	public @Nullable Entity caster() {
		return Bonds.masterEntity(this);
	}

	@Override
	public boolean unbound() {
		return SummonMinds.unbound(this);
	}

	// *** The last gesture the body made ***

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder entityData) {
		super.defineSynchedData(entityData);
		entityData.define(DATA_ACTION, (byte) 0);
	}

	@Override
	public CreatureAction action() {
		return CreatureAction.of(entityData.get(DATA_ACTION));
	}

	@Override
	public void act(CreatureAction action, int ticks) {
		// Only the ordinal travels; action() rebuilds the enum from it on either side.
		entityData.set(DATA_ACTION, (byte) action.ordinal());
		// A tick count of zero or less leaves the action in place until something else replaces
		// it.
		actionTicks = ticks;
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Action timeouts and fading run only on the server; clients just read the synced byte.
		if (!(level() instanceof ServerLevel level)) return;

		// An action resets once its ticks run out.
		if (actionTicks > 0 && --actionTicks == 0) act(CreatureAction.NONE, 0);

		// A summon that answers to no one fades after a minute.
		if (isAlive() && !unbound()) unboundTicks = 0;
		if (isAlive() && unbound() && ++unboundTicks >= 20 * 60) {
			// Effects run before discard, while the body is still in the level to place them.
			leave(level, Summon.End.EXPIRED);
			discard();
		}
	}

	// *** Orders ***

	@Override
	protected void registerGoals() {
		// Movement goals come first; the goal priorities below give the rest of the order.
		CreatureMotion.addGoals(this, creature(), null, 0.8);

		// Priority 1 puts attacking ahead of holding the post (2) and following (3).
		goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2, true));
		// The shared obedience: follow the caster, hold the post, defend the caster,
		// and turn on whatever has turned on him.
		SummonMinds.add(this, 1.1, guard(), postSlack());
		goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
		goalSelector.addGoal(7, new RandomLookAroundGoal(this));
		// Subclass goals go last, so they can take any priority not already used.
		addGoals();
	}

	/** Anything the body has beyond the shared obedience. */
	protected void addGoals() {
	}

	/** The radius around its post that it guards. */
	protected int guard() {
		// Guard radius in blocks, handed to HoldPostGoal as the home radius.
		return 8;
	}

	/** How far from its post counts as holding it, rather than moving to it. */
	protected double postSlack() {
		// Distance in blocks; it is compared squared, so 1.5 means within 2.25 squared.
		return 1.5;
	}

	// *** Fading ***

	/** How this body was brought up. */
	public abstract Origin origin();

	/**
	 * How a body of this kind is brought up - and therefore how it looks when it
	 * goes, and whether it always ends at dawn.
	 */
	public enum Origin {
		/** Dragged up out of its grave; crumbles into bone dust. */
		RAISED,
		/** Leaves in smoke. */
		FOLD
	}

	/** Whether this body always ends at dawn. */
	protected boolean crumblesAtDawn() {
		return origin() == Origin.RAISED;
	}

	/**
	 * What is <em>actually</em> asked of it. A body that crumbles always lasts
	 * only until dawn, whatever the caster would otherwise grant it.
	 */
	public Summon terms(Summon asked) {
		// The terms are returned unchanged when they already end at dawn or the body does not
		// crumble.
		if (!crumblesAtDawn() || asked.untilDawn()) return asked;
		// Only the dawn flag changes; start, end, away and order carry over.
		return new Summon(asked.since(), asked.ends(), true, asked.away(), asked.order());
	}

	/** How a body goes - particles and a sound, whatever the reason. */
	public void leave(ServerLevel level, Summon.End why) {
		level.sendParticles(leaveParticles(),
				getX(), getY() + getBbHeight() / 2.0F, getZ(),
				18, getBbWidth() / 2.0F, getBbHeight() / 3.0F, getBbWidth() / 2.0F,
				0.02);
		// A null player sends the sound to everyone nearby; the pitch follows the creature's
		// voice.
		level.playSound(null, blockPosition(), leaveSound(), SoundSource.HOSTILE, 0.8F, getVoicePitch());
	}

	/** Bone dust for a raised body, smoke otherwise. */
	protected ParticleOptions leaveParticles() {
		if (origin() == Origin.RAISED) {
			return new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState());
		}
		return ParticleTypes.LARGE_SMOKE;
	}

	/** The sound of it giving way. */
	protected SoundEvent leaveSound() {
		return origin() == Origin.RAISED ? SoundEvents.BONE_BLOCK_BREAK : SoundEvents.FIRE_EXTINGUISH;
	}

	// *** Keep ***

	@Override
	public boolean requiresCustomPersistence() {
		// Together with removeWhenFarAway, this keeps summons from despawning away from players.
		return true;
	}

	@Override
	public boolean removeWhenFarAway(double distSqr) {
		return false;
	}

	@Override
	public boolean canUsePortal(boolean ignorePassenger) {
		// Portals are refused so a summon cannot leave its caster's dimension on its own.
		return false;
	}

	@Override
	public boolean shouldDropExperience() {
		return false;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putInt("unbound_ticks", unboundTicks);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// Saves written without the key start from zero.
		unboundTicks = input.getIntOr("unbound_ticks", 0);
	}

	// *** Motion ***

	@Override
	protected PathNavigation createNavigation(Level level) {
		PathNavigation navigation = CreatureMotion.navigation(this, level, movement());
		// Falls back to ground navigation when the movement has no navigation of its own.
		return navigation != null ? navigation : super.createNavigation(level);
	}

	@Override
	protected void checkFallDamage(double yMovement, boolean onGround, BlockState onState, BlockPos pos) {
		// Flyers take no fall damage, since their landings are not falls.
		if (movement() != Creature.Movement.FLY) super.checkFallDamage(yMovement, onGround, onState, pos);
	}

	/** Whether a flying body is currently off the ground. */
	public boolean isFlying() {
		return movement() == Creature.Movement.FLY && !onGround();
	}

	// *** Voice ***

	@Override
	protected @Nullable SoundEvent getAmbientSound() {
		return creature().sounds().ambientSound();
	}

	@Override
	protected @Nullable SoundEvent getHurtSound(DamageSource source) {
		return creature().sounds().hurtSound();
	}

	@Override
	protected @Nullable SoundEvent getDeathSound() {
		return creature().sounds().deathSound();
	}

	@Override
	public float getVoicePitch() {
		// Scales the vanilla pitch, which is already randomised, by the creature's own factor.
		return super.getVoicePitch() * creature().sounds().pitch();
	}
}
