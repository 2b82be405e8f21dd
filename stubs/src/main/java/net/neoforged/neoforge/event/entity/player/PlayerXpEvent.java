// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerXpEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerXpEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    /**
     * No setAmount and not cancellable, unlike NeoForge's XpChange.
     */
    public static class XpChange extends PlayerXpEvent { private int amount; public XpChange(net.minecraft.world.entity.player.Player player, int amount) { super(player); this.amount = amount; } public int getAmount() { return amount; } }
    public PlayerXpEvent(net.minecraft.world.entity.player.Player entity) {
        super(entity);
    }

}
