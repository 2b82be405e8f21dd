// Stand-in for Minecraft's net.minecraft.world.item.MobBucketItem: only what this project calls.
package net.minecraft.world.item;

public class MobBucketItem extends Item {
    private final net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> type;
    /**
     * Fluid and sound are ignored, unlike Minecraft's bucket.
     */
    public MobBucketItem(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> type, net.minecraft.world.level.material.Fluid content, net.minecraft.sounds.SoundEvent emptySound, Item.Properties properties) { super(properties); this.type = type; }
}
