// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only what this project calls.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
    public boolean swinging;
    public net.minecraft.world.InteractionHand swingingArm;
    /**
     * Nothing here ends the swing, unlike the game, which clears swinging once the animation's
     * ticks run out.
     */
    public void swing(net.minecraft.world.InteractionHand hand) { swing(hand, net.minecraft.world.item.SwingAnimation.DEFAULT, false); }
    /** Starts the hand's swing; {@code updateSelf} also sends it to the player's own client. */
    public void swing(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.SwingAnimation animation, boolean updateSelf) { swinging = true; swingingArm = hand; }
    public float yBodyRotO;
    public float yHeadRotO;
    private net.minecraft.core.BlockPos sleepingPos;
    public boolean isSleeping() { return sleepingPos != null; }
    public java.util.Optional<net.minecraft.core.BlockPos> getSleepingPos() { return java.util.Optional.ofNullable(sleepingPos); }
    public void startSleeping(net.minecraft.core.BlockPos bed) { this.sleepingPos = bed; }
    public void stopSleeping() { this.sleepingPos = null; }
    public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    public void setYBodyRot(float rot) { this.yBodyRot = rot; }
    /** The player last credited with a hit, for the drops and experience of a death; the stand-in forgets no credit. */
    private net.minecraft.world.entity.player.Player lastHurtByPlayer;
    private boolean dead;

    /** Credits {@code player} with the last hit, remembered for {@code memoryTime} ticks. */
    public void setLastHurtByPlayer(net.minecraft.world.entity.player.Player player, int memoryTime) {
        // memoryTime is ignored, unlike the game, which drops the credit after that many ticks.
        lastHurtByPlayer = player;
    }

    /**
     * Death, in the host's order: LivingDeathEvent (cancelled, the entity lives on), then the
     * experience event and the drops through LivingDropsEvent; a mob is then removed (the stand-in
     * has no loot tables and spawns no experience orbs).
     */
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        if (dead || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (level() instanceof net.minecraft.server.level.ServerLevel level) {
            if (lastHurtByPlayer != null && shouldDropExperience()) {
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent(this));
            }
            var drops = new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(this, source, java.util.List.of(), lastHurtByPlayer != null);
            if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(drops).isCanceled()) drops.getDrops().forEach(level::addFreshEntity);
        }
        // Removed at once, unlike the game, which first plays a 20-tick death animation with the
        // body left in the world.
        if (!(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
    }
    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> worn = new java.util.EnumMap<>(EquipmentSlot.class);

    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? getMainHandItem() : worn.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
        else worn.put(slot, stack);
    }
    public net.minecraft.world.item.ItemStack getOffhandItem() { return getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND); }
    private net.minecraft.world.InteractionHand usedHand;

    private int useItemRemaining;

    /** Starts using the item in {@code hand} (LivingEntityUseItemEvent.Start; a cancel keeps it unused) for its use duration. */
    public void startUsingItem(net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        int duration = stack.getItem().getUseDuration(stack, this);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(this, stack, duration)).isCanceled()) return;
        this.usedHand = hand;
        this.useItemRemaining = duration;
    }

    /**
     * A living entity's tick: it breathes (LivingBreatheEvent, breathing unless its eyes are in
     * water; its air comes back or runs down as the event says, though none drowns), its effects run down, its own
     * step ({@link #aiStep}) runs unless it was removed, an item
     * put on or taken off since the last tick puts on or takes off its attribute modifiers, then the
     * item in use runs on, and at its end is used up: the item's finishUsingItem,
     * LivingEntityUseItemEvent.Finish with the item as it was, and what is left goes back in the hand.
     */
    @Override
    public void tick() {
        super.tick();
        boolean eyesInWater = level().getFluidState(net.minecraft.core.BlockPos.containing(getEyePosition())).is(net.minecraft.tags.FluidTags.WATER);
        var breath = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingBreatheEvent(this, canBreatheUnderwater() || !eyesInWater, 1, 4));
        setAirSupply(breath.canBreathe() ? Math.min(getAirSupply() + breath.getRefillAirAmount(), getMaxAirSupply()) : getAirSupply() - breath.getConsumeAirAmount());
        // On the server the effects run down (the client's copy shares the instances); one run out is taken off, then MobEffectEvent.Expired.
        if (!level().isClientSide()) for (net.minecraft.world.effect.MobEffectInstance effect : java.util.List.copyOf(effects.values())) {
            if (effect.tick() || !effects.remove(effect.getEffect(), effect)) continue;
            onEffectsChanged(effect.getEffect());
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Expired(this, effect));
        }
        if (!isRemoved()) aiStep();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack was = equipped.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY), now = getItemBySlot(slot);
            if (net.minecraft.world.item.ItemStack.matches(was, now)) continue;
            itemModifiers(was, slot).forEach(added -> getAttribute(added.attribute()).removeModifier(added.modifier().id()));
            itemModifiers(now, slot).forEach(added -> getAttribute(added.attribute()).addOrUpdateTransientModifier(added.modifier()));
            equipped.put(slot, now.copy());
        }
        if (!isUsingItem()) return;
        net.minecraft.world.item.ItemStack stack = getItemInHand(usedHand);
        if (useItemRemaining > 0) stack.getItem().onUseTick(level(), this, stack, useItemRemaining);
        if (--useItemRemaining > 0 || !isUsingItem()) return;
        net.minecraft.world.InteractionHand hand = usedHand;
        net.minecraft.world.item.ItemStack used = stack.copy();
        net.minecraft.world.item.ItemStack left = stack.getItem().finishUsingItem(stack, level(), this);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, used, 0, left));
        setItemInHand(hand, left);
        stopUsingItem();
    }

    /** Each slot's item as of the last tick: its attribute modifiers are on the entity. */
    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> equipped = new java.util.EnumMap<>(EquipmentSlot.class);

    /** The modifiers an item gives in a slot, as ItemAttributeModifierEvent works them out. */
    private static java.util.List<net.neoforged.neoforge.event.ItemAttributeModifierEvent.Added> itemModifiers(net.minecraft.world.item.ItemStack stack, EquipmentSlot slot) {
        if (stack.isEmpty()) return java.util.List.of();
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.ItemAttributeModifierEvent(stack)).added().stream().filter(added -> added.slot().test(slot)).toList();
    }

    public void stopUsingItem() { this.usedHand = null; }

    public boolean isUsingItem() { return usedHand != null; }

    public net.minecraft.world.InteractionHand getUsedItemHand() { return usedHand == null ? net.minecraft.world.InteractionHand.MAIN_HAND : usedHand; }
    /**
     * Always false, unlike the game, which gives true while gliding with an elytra.
     */
    public boolean isFallFlying() { return false; }
    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() { return effects.values(); }
    /**
     * Always null here, unlike the game, which returns the source of the last damage taken for a
     * short while.
     */
    public net.minecraft.world.damagesource.DamageSource getLastDamageSource() { return null; }
    public net.minecraft.world.damagesource.DamageSources damageSources() { return new net.minecraft.world.damagesource.DamageSources(); }
    public int hurtTime;
    public float yBodyRot;
    public float yHeadRot;
    private float health = 20.0F;
    private float absorption;
    private int airSupply = 300;
    private net.minecraft.world.entity.LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private net.minecraft.world.entity.LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, net.minecraft.world.effect.MobEffectInstance> effects = new java.util.HashMap<>();
    private final net.minecraft.world.entity.ai.attributes.AttributeMap attributes = new net.minecraft.world.entity.ai.attributes.AttributeMap(getType() == null ? null : net.minecraft.world.entity.ai.attributes.DefaultAttributes.getSupplier(getType()));
    private final java.util.Map<net.minecraft.world.InteractionHand, net.minecraft.world.item.ItemStack> hands = new java.util.EnumMap<>(net.minecraft.world.InteractionHand.class);
    protected LivingEntity() { }
    protected LivingEntity(EntityType<? extends LivingEntity> type, net.minecraft.world.level.Level level) { super(type, level); defineSynchedData(new net.minecraft.network.syncher.SynchedEntityData.Builder(entityData)); health = getMaxHealth(); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0; }
    public boolean isBaby() { return false; }
    public float getAbsorptionAmount() { return absorption; }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR)); }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getMaxAirSupply() { return 300; }
    public boolean canBreatheUnderwater() { return false; }
    public boolean isSensitiveToWater() { return false; }
    public boolean showVehicleHealth() { return true; }
    public net.minecraft.world.entity.ai.attributes.AttributeMap getAttributes() { return attributes; }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance getAttribute(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) { return attributes.getValue(attribute); }
    public boolean hasEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return effects.containsKey(effect); }
    public net.minecraft.world.effect.MobEffectInstance getEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return effects.get(effect); }
    /**
     * An effect already on is replaced by the new instance, unlike the game, which merges the new
     * one into the old.
     */
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect) { return addEffect(effect, null); }
    /** Adds the effect if MobEffectEvent.Applicable (posted for any source, the entity itself too) lets it apply. */
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect, Entity source) { if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable(this, effect, source)).getApplicationResult()) return false; forceAddEffect(effect, source); return true; }
    /** Puts the effect on as it is (as the client's copy takes what the server sends), telling its watchers. */
    public void forceAddEffect(net.minecraft.world.effect.MobEffectInstance effect, Entity source) { var old = effects.put(effect.getEffect(), effect); net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Added(this, old, effect, source)); onEffectsChanged(effect.getEffect()); }
    /** Takes the effect off unless MobEffectEvent.Remove is cancelled. */
    public boolean removeEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { var instance = effects.get(effect); if (instance == null || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Remove(this, effect, instance)).isCanceled()) return false; effects.remove(effect); onEffectsChanged(effect); return true; }
    /** The effect was put on, changed or taken off: a server player's client is sent it. */
    protected void onEffectsChanged(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { }
    public boolean canBeAffected(net.minecraft.world.effect.MobEffectInstance effect) { return true; }
    /** Damage, in the host's order: LivingIncomingDamageEvent (cancel or change the amount), the health taken, LivingDamageEvent.Post, then death. */
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) { if (isDeadOrDying() || amount <= 0) return false; var incoming = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount)); if (incoming.isCanceled() || (amount = incoming.getAmount()) <= 0) return false; if (source.getEntity() instanceof LivingEntity attacker) { lastHurtByMob = attacker; lastHurtByMobTimestamp = tickCount; attacker.lastHurtMob = this; attacker.lastHurtMobTimestamp = attacker.tickCount; } if (source.getEntity() instanceof net.minecraft.world.entity.player.Player player) lastHurtByPlayer = player; hurtTime = 10; setHealth(health - amount); net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post(this, source, amount)); if (isDeadOrDying()) die(source); return true; }
    public void aiStep() { }
    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isSpectator(); }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    /**
     * Only checks that both share a level, unlike the game, which also traces a ray and fails if a
     * block is in the way.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }
    public boolean killedEntity(net.minecraft.server.level.ServerLevel level, LivingEntity entity, net.minecraft.world.damagesource.DamageSource source) { return true; }
    public float getVoicePitch() { return 1.0F; }
    protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) { return null; }
    protected net.minecraft.sounds.SoundEvent getDeathSound() { return null; }
    public void makeSound(net.minecraft.sounds.SoundEvent sound) { if (sound != null) playSound(sound, 1.0F, getVoicePitch()); }
    protected void travelInWater(net.minecraft.world.phys.Vec3 input, double baseGravity, boolean isFalling, double oldY) { }
    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) { return hands.getOrDefault(hand, net.minecraft.world.item.ItemStack.EMPTY); }
    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) { hands.put(hand, stack); }
    public net.minecraft.world.item.ItemStack getMainHandItem() { return getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND); }
    /**
     * Always 0, unlike the game, which gives the arm's swing progress from 0 to 1.
     */
    public float getAttackAnim(float partialTick) { return 0.0F; }
    public boolean shouldDropExperience() { return true; }
}
