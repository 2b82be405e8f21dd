// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IMenuTypeExtension: only what this project calls.
package net.neoforged.neoforge.common.extensions;

public interface IMenuTypeExtension {
    static <T extends net.minecraft.world.inventory.AbstractContainerMenu> net.minecraft.world.inventory.MenuType<T> create(net.neoforged.neoforge.network.IContainerFactory<T> factory) {
        return new net.minecraft.world.inventory.MenuType<>(factory);
    }
}
