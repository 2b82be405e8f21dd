// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class TradeWithVillagerEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    public TradeWithVillagerEvent(net.minecraft.world.entity.player.Player entity) {
        super(entity);
    }

}
