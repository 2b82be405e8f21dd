// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent: only what this project calls.
package net.neoforged.neoforge.capabilities;

public class RegisterCapabilitiesEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    public <T, C, BE extends net.minecraft.world.level.block.entity.BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, net.minecraft.world.level.block.entity.BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        // A second provider for one type replaces the first, unlike NeoForge.
        capability.register(type, provider);
    }
}
