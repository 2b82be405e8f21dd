/*
 * A small passive creature that poisons whatever hits it up close and can be scooped into a
 * bucket. A synced from-bucket flag ties the parts together: it is saved and loaded with the
 * entity, keeps the creature from despawning, and is set or read by the Bucketable helpers during
 * pickup and release. Right-clicking first tries a bucket pickup and falls back to the parent's
 * interaction. The bucket item stores the creature's age alongside the default bucket data.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.CreatureItems;
import com.melnevex.adventure.creature.PassiveCreature;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Bucketable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A sea bunny: a tiny sea slug that crawls the sea floor. What strikes it is poisoned by the
 * toxins it keeps in its skin. It can be scooped up in a water bucket.
 */
public class Seabunny extends PassiveCreature implements Bucketable {

    /**
     * Synced to clients so both sides agree on the flag; the despawn and persistence checks below
     * read it.
     */
    private static final EntityDataAccessor<Boolean> FROM_BUCKET =
            SynchedEntityData.defineId(Seabunny.class, EntityDataSerializers.BOOLEAN);

    /** How long a biter stays poisoned, in ticks. */
    public static final int POISON_TICKS = 100;

    public Seabunny(EntityType<? extends Seabunny> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return passiveAttributes(4.0, 0.15);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        // Defaults to false, so a naturally spawned one is not held in the world by this flag.
        entityData.define(FROM_BUCKET, false);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Whatever strikes it directly, up close, is poisoned.
        if (source.getDirectEntity() instanceof LivingEntity biter && biter != this) {
            // Poison at amplifier 0 for 100 ticks, about five seconds at 20 ticks a second,
            // credited to this creature. Only the direct entity counts, so an arrow's shooter is
            // not poisoned because the arrow itself is the direct entity. The effect goes on
            // before the parent handles the damage, so it lands even when the hit ends up doing
            // nothing.
            biter.addEffect(new MobEffectInstance(MobEffects.POISON, POISON_TICKS, 0), this);
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Stored under "FromBucket"; a save without that key reads back as false.
        output.putBoolean("FromBucket", fromBucket());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setFromBucket(input.getBooleanOr("FromBucket", false));
    }

    // -- Bucketable ---------------

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // It may despawn only when none of the three holds; the distance argument plays no part
        // here.
        return !fromBucket() && !hasCustomName() && !isPersistenceRequired();
    }

    @Override
    public boolean requiresCustomPersistence() {
        return super.requiresCustomPersistence() || fromBucket();
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Uses the parent's interaction when the bucket helper returns nothing, such as when the
        // player holds no water bucket.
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
        // Writes the age into the bucket's entity data after the defaults, so a baby released from
        // the bucket is still a baby.
        CustomData.update(DataComponents.BUCKET_ENTITY_DATA, bucket, tag -> tag.putInt("Age", getAge()));
    }

    @Override
    public void loadFromBucketTag(CompoundTag tag) {
        Bucketable.loadDefaultDataFromBucketTag(this, tag);
        // A bucket without "Age" releases the creature at age 0.
        setAge(tag.getIntOr("Age", 0));
    }

    @Override
    public ItemStack getBucketItemStack() {
        return new ItemStack(CreatureItems.SEABUNNY_BUCKET.get());
    }

    @Override
    public SoundEvent getPickupSound() {
        return SoundEvents.BUCKET_FILL_FISH;
    }
}
