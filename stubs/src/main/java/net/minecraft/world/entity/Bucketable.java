// Stand-in for Minecraft's net.minecraft.world.entity.Bucketable: only what this project calls.
package net.minecraft.world.entity;

public interface Bucketable {
    boolean fromBucket();
    void setFromBucket(boolean fromBucket);
    void saveToBucketTag(net.minecraft.world.item.ItemStack bucket);
    void loadFromBucketTag(net.minecraft.nbt.CompoundTag tag);
    net.minecraft.world.item.ItemStack getBucketItemStack();
    net.minecraft.sounds.SoundEvent getPickupSound();
    /**
     * Only Health and NoAI are written, unlike Minecraft, which also writes flags such as Silent,
     * NoGravity, Glowing and Invulnerable.
     */
    static void saveDefaultDataToBucketTag(Mob mob, net.minecraft.world.item.ItemStack bucket) { net.minecraft.world.item.component.CustomData.update(net.minecraft.core.component.DataComponents.BUCKET_ENTITY_DATA, bucket, tag -> { tag.putFloat("Health", mob.getHealth()); tag.putBoolean("NoAI", mob.isNoAi()); }); }
    static void loadDefaultDataFromBucketTag(Mob mob, net.minecraft.nbt.CompoundTag tag) { if (tag.contains("Health")) mob.setHealth(tag.getFloatOr("Health", mob.getHealth())); mob.setNoAi(tag.getBooleanOr("NoAI", false)); }
    static <T extends LivingEntity & Bucketable> java.util.Optional<net.minecraft.world.InteractionResult> bucketMobPickup(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, T mob) { net.minecraft.world.item.ItemStack held = player.getItemInHand(hand); if (!held.is(net.minecraft.world.item.Items.WATER_BUCKET) || !mob.isAlive()) return java.util.Optional.empty(); mob.playSound(mob.getPickupSound(), 1.0F, 1.0F); net.minecraft.world.item.ItemStack bucket = mob.getBucketItemStack(); mob.saveToBucketTag(bucket); player.setItemInHand(hand, bucket); mob.discard(); return java.util.Optional.of(net.minecraft.world.InteractionResult.SUCCESS); }
}
