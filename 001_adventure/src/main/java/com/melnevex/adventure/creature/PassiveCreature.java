package com.melnevex.adventure.creature;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The body of a wild creature: an animal that breeds on its food, panics when hurt, wanders the
 * way its {@link Creature.Movement} allows, and shows a synced {@link CreatureAction}.
 * Subclasses add their own goals in {@link #addGoals()}.
 */
public abstract class PassiveCreature extends Animal implements Acting {

    /** The action's ordinal, synced so clients can pose it. */
    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.defineId(PassiveCreature.class, EntityDataSerializers.BYTE);

    /** Cached by movement(); null until first asked, which can be during the super constructor. */
    private Creature.@Nullable Movement movement;
    /** Counts down to zero in aiStep; zero means no timed action is running. */
    private int actionTicks;

    /**
     * movement() may already have run inside super(), for example when navigation is created. The
     * field has no initializer so that cached value survives. Adding "= null" would wipe it after
     * super() returns.
     */
    protected PassiveCreature(EntityType<? extends PassiveCreature> type, Level level) {
        super(type, level);
        CreatureMotion.pathCosts(this, movement());
        MoveControl move = CreatureMotion.moveControl(this, creature());
        // A null control from CreatureMotion keeps the vanilla one.
        if (move != null) this.moveControl = move;
        LookControl look = CreatureMotion.lookControl(this, movement());
        if (look != null) this.lookControl = look;
    }

    /** Health and speed, the attributes every wild creature has. */
    public static AttributeSupplier.Builder passiveAttributes(double health, double speed) {
        // The tempt range is 10 blocks.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, health)
                .add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.TEMPT_RANGE, 10.0);
    }

    @Override
    public Creature<?> creature() {
        // Looked up anew on every call. Throws if the type is not one of this mod's creatures.
        return Creatures.of(getType());
    }

    /** The way this body moves, resolved once. */
    @Override
    public Creature.Movement movement() {
        if (movement == null) movement = creature().movement();
        return movement;
    }

    // *** Actions ***

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        // The action is stored as its ordinal in a byte, so the ordinal must fit in a byte. Every
        // new entity starts at ordinal 0.
        entityData.define(DATA_ACTION, (byte) 0);
    }

    @Override
    public CreatureAction action() {
        return CreatureAction.of(entityData.get(DATA_ACTION));
    }

    @Override
    public void act(CreatureAction action, int ticks) {
        // A ticks value of 0 means untimed: the action holds until something sets another.
        entityData.set(DATA_ACTION, (byte) action.ordinal());
        actionTicks = ticks;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Timed actions end on the server; clients only read the synced byte.
        if (level() instanceof ServerLevel && actionTicks > 0 && --actionTicks == 0) {
            act(CreatureAction.NONE, 0);
        }
    }

    // *** Goals ***

    @Override
    protected void registerGoals() {
        Predicate<ItemStack> food = this::isFood;
        // The shared movement goals go in first, then the fixed goals, then addGoals last. Lower
        // priority numbers win, so a subclass goal at 0 outranks PanicGoal at 1.
        CreatureMotion.addGoals(this, creature(), food, 1.0);
        goalSelector.addGoal(1, new PanicGoal(this, 1.4));
        goalSelector.addGoal(2, new BreedGoal(this, 1.0));
        goalSelector.addGoal(4, new FollowParentGoal(this, 1.1));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        addGoals();
    }

    /** Anything the creature does beyond the shared goals. */
    protected void addGoals() {
    }

    // *** Breeding ***

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(creature().food);
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // The offspring is a fresh entity of this same creature type. create may return null, and
        // so may this method.
        return (AgeableMob) creature().type().create(level, EntitySpawnReason.BREEDING);
    }

    // *** Motion and breath ***

    @Override
    protected PathNavigation createNavigation(Level level) {
        PathNavigation navigation = CreatureMotion.navigation(this, level, movement());
        // A null navigation from CreatureMotion keeps the vanilla navigation.
        return navigation != null ? navigation : super.createNavigation(level);
    }

    @Override
    public boolean canBreatheUnderwater() {
        return movement().gills();
    }

    /** Divers and swimmers hold their breath as long as their creature says; walkers as any mob. */
    @Override
    public int getMaxAirSupply() {
        return movement().aquatic() ? creature().breathTicks() : super.getMaxAirSupply();
    }

    @Override
    protected void checkFallDamage(double yMovement, boolean onGround, BlockState onState, BlockPos pos) {
        // Fliers never take fall damage.
        if (movement() != Creature.Movement.FLY) super.checkFallDamage(yMovement, onGround, onState, pos);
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
        // The creature's pitch scales the vanilla voice pitch.
        return super.getVoicePitch() * creature().sounds().pitch();
    }
}
