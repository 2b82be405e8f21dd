// Stand-in for NeoForge's net.neoforged.neoforge.fluids.SimpleFluidContent: only what this project calls.
package net.neoforged.neoforge.fluids;

public class SimpleFluidContent {
    public static final SimpleFluidContent EMPTY = new SimpleFluidContent(FluidStack.EMPTY);
    /**
     * Both codecs write nothing and always decode EMPTY, unlike NeoForge's, which encode the
     * fluid.
     */
    public static final com.mojang.serialization.Codec<SimpleFluidContent> CODEC = com.mojang.serialization.Codec.unit(EMPTY);
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, SimpleFluidContent> STREAM_CODEC = net.minecraft.network.codec.StreamCodec.unit(EMPTY);
    private final FluidStack stack;

    private SimpleFluidContent(FluidStack stack) { this.stack = stack; }

    public static SimpleFluidContent copyOf(FluidStack stack) { return stack.isEmpty() ? EMPTY : new SimpleFluidContent(stack.copy()); }
    public FluidStack copy() { return stack.copy(); }
}
