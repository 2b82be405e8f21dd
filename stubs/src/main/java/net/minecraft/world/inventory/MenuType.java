// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: only what this project calls.
package net.minecraft.world.inventory;

public class MenuType<T> {
    /**
     * The factory gives null here, while Minecraft's builds a one-row chest menu.
     */
    public static final MenuType<net.minecraft.world.inventory.ChestMenu> GENERIC_9x1 = new MenuType<>((id, inv, buf) -> null);
    private final net.neoforged.neoforge.network.IContainerFactory<? extends AbstractContainerMenu> factory;
    public MenuType(net.neoforged.neoforge.network.IContainerFactory<? extends AbstractContainerMenu> factory) { this.factory = factory; }
    public net.neoforged.neoforge.network.IContainerFactory<? extends AbstractContainerMenu> factory() { return factory; }
}
