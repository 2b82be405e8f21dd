// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.ItemTooltipEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemTooltipEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    public ItemTooltipEvent(net.minecraft.world.entity.player.Player entity) {
        super(entity);
    }

}
