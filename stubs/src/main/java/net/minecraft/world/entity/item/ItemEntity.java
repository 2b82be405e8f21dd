// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: only what this project calls.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
    private net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;
    private int pickupDelay;
    private net.minecraft.world.entity.Entity owner;
    /**
     * The entity type is null and no motion is set here, while Minecraft's uses the item type and
     * a small random toss.
     */
    public ItemEntity(net.minecraft.world.level.Level level, double x, double y, double z, net.minecraft.world.item.ItemStack item) { super(null, level); setPos(x, y, z); this.item = item; }
    public net.minecraft.world.item.ItemStack getItem() { return item; }
    public void setItem(net.minecraft.world.item.ItemStack item) { this.item = item; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setThrower(net.minecraft.world.entity.Entity thrower) { this.owner = thrower; }
    public net.minecraft.world.entity.Entity getOwner() { return owner; }
}
