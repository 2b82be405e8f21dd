// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.ItemTooltipEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemTooltipEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    private net.minecraft.world.item.ItemStack itemStack = net.minecraft.world.item.ItemStack.EMPTY;
    private final java.util.List<net.minecraft.network.chat.Component> toolTip = new java.util.ArrayList<>();

    /**
     * Never set, so always EMPTY in this stub.
     */
    public net.minecraft.world.item.ItemStack getItemStack() { return itemStack; }
    /** The tooltip's lines, to add to. */
    public java.util.List<net.minecraft.network.chat.Component> getToolTip() { return toolTip; }
    public ItemTooltipEvent(net.minecraft.world.entity.player.Player entity) {
        super(entity);
    }

}
