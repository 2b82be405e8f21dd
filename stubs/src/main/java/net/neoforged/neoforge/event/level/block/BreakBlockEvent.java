// Stand-in for NeoForge's net.neoforged.neoforge.event.level.block.BreakBlockEvent: only what this project calls.
package net.neoforged.neoforge.event.level.block;

public class BreakBlockEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.world.entity.player.Player player;

    public BreakBlockEvent(net.minecraft.world.entity.player.Player player) { this.player = player; }

    public net.minecraft.world.entity.player.Player getPlayer() { return player; }
}
