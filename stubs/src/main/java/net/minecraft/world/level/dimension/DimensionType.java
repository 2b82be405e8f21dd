// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: only what this project calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
    /** The lowest block and the number of block rows, as a data pack's min_y and height give them. */
    private final int minY;
    private final int height;

    public DimensionType() { this(-64, 384); }

    public DimensionType(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    public int minY() { return minY; }

    public int height() { return height; }
    /** A dimension type by its registered id; the stand-in's types all behave as {@link #DEFAULT}. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, net.minecraft.core.Holder<DimensionType>> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of(
                    (buf, holder) -> net.minecraft.resources.Identifier.STREAM_CODEC.encode(buf,
                            holder.unwrapKey().map(net.minecraft.resources.ResourceKey::identifier)
                                    .orElse(net.minecraft.resources.Identifier.withDefaultNamespace("overworld"))),
                    buf -> new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.DIMENSION_TYPE,
                            net.minecraft.resources.Identifier.STREAM_CODEC.decode(buf)), DimensionType.DEFAULT));
    /**
     * Fixed values, unlike Minecraft, where the nether has a ceiling and no sky light.
     */
    public boolean hasSkyLight() { return true; }
    public boolean hasCeiling() { return false; }
    /** An ordinary dimension: the sun moves, and the overworld's clock runs it. */
    public static final DimensionType DEFAULT = new DimensionType();

    public boolean hasFixedTime() {
        return false;
    }

    /** The overworld's clock, which runs every dimension whose time is not fixed. */
    private static final net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock> OVERWORLD_CLOCK = net.minecraft.core.Holder.direct(new net.minecraft.world.clock.WorldClock());

    public java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock() {
        return hasFixedTime() ? java.util.Optional.empty() : java.util.Optional.of(OVERWORLD_CLOCK);
    }
}
