// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability: only what this project calls.
package net.neoforged.neoforge.capabilities;

public class BlockCapability<T, U> {
    private final net.minecraft.resources.Identifier name;
    private final Class<T> type;
    /** The providers registered per block entity type (RegisterCapabilitiesEvent). */
    private final java.util.Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, ICapabilityProvider<net.minecraft.world.level.block.entity.BlockEntity, U, T>> providers = new java.util.HashMap<>();

    protected BlockCapability(net.minecraft.resources.Identifier name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Ignores the context class and makes a new instance on every call, whereas NeoForge returns
     * the capability already created under the same name.
     */
    public static <T, U> BlockCapability<T, U> create(net.minecraft.resources.Identifier name, Class<T> type, Class<U> context) {
        return new BlockCapability<>(name, type);
    }

    public static <T> BlockCapability<T, net.minecraft.core.Direction> createSided(net.minecraft.resources.Identifier name, Class<T> type) {
        return new BlockCapability<>(name, type);
    }

    public net.minecraft.resources.Identifier name() { return name; }

    @SuppressWarnings("unchecked")
    <BE extends net.minecraft.world.level.block.entity.BlockEntity> void register(net.minecraft.world.level.block.entity.BlockEntityType<BE> beType, ICapabilityProvider<? super BE, U, T> provider) {
        providers.put(beType, (ICapabilityProvider<net.minecraft.world.level.block.entity.BlockEntity, U, T>) provider);
    }

    /** What the block entity's registered provider answers for {@code context}, or null. */
    public T getCapability(net.minecraft.world.level.block.entity.BlockEntity be, U context) {
        ICapabilityProvider<net.minecraft.world.level.block.entity.BlockEntity, U, T> provider = be == null ? null : providers.get(be.getType());
        return provider == null ? null : provider.getCapability(be, context);
    }
}
