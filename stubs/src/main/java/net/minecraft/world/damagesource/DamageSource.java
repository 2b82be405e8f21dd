// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: only what this project calls.
package net.minecraft.world.damagesource;

public class DamageSource {
    public net.minecraft.network.chat.Component getLocalizedDeathMessage(net.minecraft.world.entity.LivingEntity dead) { return net.minecraft.network.chat.Component.translatable("death.attack." + msgId, dead.getDisplayName()); }
    public boolean is(net.minecraft.resources.ResourceKey<DamageType> key) { return key.identifier().getPath().equals(msgId); }
    /**
     * Any tag gives false in this stub, unlike Minecraft, which checks whether the damage type is
     * in the tag.
     */
    public boolean is(net.minecraft.tags.TagKey<DamageType> tag) { return false; }
    private final net.minecraft.world.entity.Entity causingEntity;
    private final net.minecraft.world.entity.Entity directEntity;
    private final String msgId;
    public DamageSource(String msgId, net.minecraft.world.entity.Entity directEntity, net.minecraft.world.entity.Entity causingEntity) { this.msgId = msgId; this.directEntity = directEntity; this.causingEntity = causingEntity; }
    public net.minecraft.world.entity.Entity getEntity() { return causingEntity; }
    public net.minecraft.world.entity.Entity getDirectEntity() { return directEntity; }
}
