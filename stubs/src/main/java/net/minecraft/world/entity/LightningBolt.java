// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: only what this project calls.
package net.minecraft.world.entity;

public class LightningBolt extends Entity {
    private net.minecraft.server.level.ServerPlayer cause;
    public void setCause(net.minecraft.server.level.ServerPlayer cause) { this.cause = cause; }
    private boolean visualOnly;
    private float damage = 5.0F;

    /**
     * Only stored; the game's visual-only bolt hurts and burns nothing.
     */
    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    public float getDamage() { return damage; }
    public LightningBolt(EntityType<? extends LightningBolt> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
