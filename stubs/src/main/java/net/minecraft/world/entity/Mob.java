// Stand-in for Minecraft's net.minecraft.world.entity.Mob: only what this project calls.
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
    private final net.minecraft.world.entity.ai.Brain<?> brain = new net.minecraft.world.entity.ai.Brain<>();

    /** The mob's brain; goal-driven mobs have one with no memories registered. */
    public net.minecraft.world.entity.ai.Brain<?> getBrain() {
        return brain;
    }
    /**
     * Nothing in this stub sets the holder, so isLeashed is always false; in the game, attaching a
     * lead sets it.
     */
    private net.minecraft.world.entity.Entity leashHolder;

    public boolean isLeashed() {
        return leashHolder != null;
    }
    private final java.util.Map<EquipmentSlot, Float> dropChances = new java.util.EnumMap<>(EquipmentSlot.class);
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public final net.minecraft.world.entity.ai.goal.GoalSelector goalSelector = new net.minecraft.world.entity.ai.goal.GoalSelector();
    public final net.minecraft.world.entity.ai.goal.GoalSelector targetSelector = new net.minecraft.world.entity.ai.goal.GoalSelector();
    protected net.minecraft.world.entity.ai.navigation.PathNavigation navigation;
    protected net.minecraft.world.entity.ai.control.MoveControl moveControl;
    protected net.minecraft.world.entity.ai.control.LookControl lookControl;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean noAi;
    private boolean aggressive;
    private net.minecraft.core.BlockPos homePosition = net.minecraft.core.BlockPos.ZERO;
    private int homeRadius = -1;
    private final java.util.Map<net.minecraft.world.level.pathfinder.PathType, Float> pathfindingMalus = new java.util.EnumMap<>(net.minecraft.world.level.pathfinder.PathType.class);
    protected Mob() { }
    protected Mob(EntityType<? extends Mob> type, net.minecraft.world.level.Level level) { super(type, level); this.moveControl = new net.minecraft.world.entity.ai.control.MoveControl(this); this.lookControl = new net.minecraft.world.entity.ai.control.LookControl(this); this.navigation = createNavigation(level); if (level != null && !level.isClientSide()) registerGoals(); }
    /**
     * Starts from only max health, follow range 16 and movement speed; the game builds on the
     * living-entity attributes, which also include armor and knockback resistance.
     */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createMobAttributes() { return net.minecraft.world.entity.ai.attributes.AttributeSupplier.builder().add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).add(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE, 16.0).add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED); }
    protected void registerGoals() { }
    protected net.minecraft.world.entity.ai.navigation.PathNavigation createNavigation(net.minecraft.world.level.Level level) { return new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level); }
    public net.minecraft.world.entity.ai.navigation.PathNavigation getNavigation() { return navigation; }
    public net.minecraft.world.entity.ai.control.MoveControl getMoveControl() { return moveControl; }
    public net.minecraft.world.entity.ai.control.LookControl getLookControl() { return lookControl; }
    public LivingEntity getTarget() { return target; }
    /** Takes {@code target} as the listeners of the change leave it; a cancelled change keeps the old target. */
    public void setTarget(LivingEntity target) { var change = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(this, target)); if (!change.isCanceled()) this.target = change.getNewAboutToBeSetTarget(); }
    public boolean isAggressive() { return aggressive; }
    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean requiresCustomPersistence() { return false; }
    public boolean removeWhenFarAway(double distanceSqr) { return true; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isNoAi() { return noAi; }
    public int getMaxHeadXRot() { return 40; }
    public int getMaxHeadYRot() { return 75; }
    protected net.minecraft.sounds.SoundEvent getAmbientSound() { return null; }
    public int getAmbientSoundInterval() { return 80; }
    /** A player's use on the mob is the mob's own reaction while it lives. */
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return isAlive() ? mobInteract(player, hand) : net.minecraft.world.InteractionResult.PASS; }
    public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
    /**
     * Deals just the attack damage attribute; the game's version also adds weapon bonuses and
     * knockback and can set the target on fire.
     */
    public boolean doHurtTarget(net.minecraft.server.level.ServerLevel level, Entity target) { float damage = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE); boolean hit = target instanceof LivingEntity living && living.hurtServer(level, level.damageSources().mobAttack(this), damage); if (hit) setLastHurtMob(target); return hit; }
    /**
     * Empty here; the game records the entity as the one this mob last hurt.
     */
    public void setLastHurtMob(Entity target) { }
    public void setPathfindingMalus(net.minecraft.world.level.pathfinder.PathType type, float malus) { pathfindingMalus.put(type, malus); }
    public void setBaby(boolean baby) { }
    public boolean hasHome() { return homeRadius != -1; }
    public net.minecraft.core.BlockPos getHomePosition() { return homePosition; }
    public int getHomeRadius() { return homeRadius; }
    public void setHomeTo(net.minecraft.core.BlockPos pos, int radius) { this.homePosition = pos; this.homeRadius = radius; }
    public void clearHome() { this.homeRadius = -1; }
}
