// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerContainerEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerContainerEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    private net.minecraft.world.inventory.AbstractContainerMenu container;
    public net.minecraft.world.inventory.AbstractContainerMenu getContainer() { return container; }
    public static class Close extends PlayerContainerEvent { public Close(net.minecraft.world.entity.player.Player player, net.minecraft.world.inventory.AbstractContainerMenu container) { super(player); ((PlayerContainerEvent) this).setContainer(container); } }
    void setContainer(net.minecraft.world.inventory.AbstractContainerMenu container) { this.container = container; }
    /**
     * Leaves the container null; only Close sets it here, while NeoForge always takes one.
     */
    public PlayerContainerEvent(net.minecraft.world.entity.player.Player entity) {
        super(entity);
    }

}
