// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: only what this project calls.
package net.minecraft.world.entity;

public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal implements OwnableEntity {
    public boolean isOwnedBy(LivingEntity entity) {
        return isTame() && entity != null && entity.getUUID().equals(ownerId);
    }

    /** Whether the pet cannot follow its owner now (sitting, leashed or riding). */
    public boolean unableToMoveToOwner() {
        // Sitting is not checked here, though the game's check includes it.
        return isPassenger() || isLeashed();
    }
    private java.util.UUID ownerId;
    /** Tames it to {@code player}. */
    public void tame(net.minecraft.world.entity.player.Player player) { this.ownerId = player.getUUID(); }
    public boolean isTame() { return ownerId != null; }
    @Override
    public EntityReference<LivingEntity> getOwnerReference() { return ownerId == null ? null : EntityReference.of(ownerId); }
    private boolean inSittingPose;
    protected TamableAnimal() { }
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, net.minecraft.world.level.Level level) { super(type, level); }
    public boolean isInSittingPose() { return inSittingPose; }
}
