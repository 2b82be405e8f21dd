package com.melnevex.core.material;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;

// A deposit placement filter: the generator's verdict wins when it has one,
// and otherwise the biome decides, read either at the surface of the column
// or at the exact position.
public record DepositHome(String metal, HolderSet<Biome> biomes, At at) implements PlacementFilter {

    /**
     * The serialized names are the JSON values of the optional "biome_at" field.
     */
    public enum At implements StringRepresentable {
        // Biome read at the top of the column.
        SURFACE("surface"),
        // Biome read at the placement position itself.
        POSITION("position");

        public static final Codec<At> CODEC = StringRepresentable.fromEnum(At::values);

        private final String id;

        At(String id) { this.id = id; }

        @Override
        public String getSerializedName() { return id; }
    }

    /**
     * "biome_at" may be left out and then defaults to SURFACE; the other two fields are required.
     */
    public static final MapCodec<DepositHome> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.fieldOf("metal").forGetter(DepositHome::metal),
        RegistryCodecs.holderSet(Registries.BIOME).fieldOf("biomes").forGetter(DepositHome::biomes),
        At.CODEC.optionalFieldOf("biome_at", At.SURFACE).forGetter(DepositHome::at)
    ).apply(i, DepositHome::new));

    @Override
    public boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        // Only generators implementing DepositGeology are asked; any other generator goes straight
        // to the biome check.
        if (context.generator() instanceof DepositGeology geology) {
            Boolean home = geology.depositHome(metal, pos.getX(), pos.getY(), pos.getZ());
            // A definite answer from the generator overrides the biome list completely.
            if (home != null) return home;
        }
        // SURFACE reads the biome one block below the ocean-floor height of the column, so every Y
        // in the column gets the same answer.
        BlockPos at = this.at == At.SURFACE
            ? pos.atY(context.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, pos.getX(), pos.getZ()) - 1)
            : pos;
        return biomes.contains(context.getLevel().getBiome(at));
    }

    @Override
    public MapCodec<DepositHome> codec() { return CODEC; }
}
