package com.melnevex.tech.travel.lift;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Never placed: each state is one part of a car's model (the bell and its crown, the balance car
 * and its tank, the zip trolley), so the cars and the trolley render as block models.
 */
public class LiftCarPartBlock extends Block {

    public enum Part implements StringRepresentable {
        /**
         * Serialized names are the lower-case constant names, e.g. bell_crown.
         */
        BELL, BELL_CROWN, BALANCE_CAR, BALANCE_TANK, ZIP_TROLLEY;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    public LiftCarPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // BELL is the default state.
        registerDefaultState(stateDefinition.any().setValue(PART, Part.BELL));
    }

    /** The state that draws {@code part}. */
    public BlockState part(Part part) {
        // The state is for drawing only; nothing places it.
        return defaultBlockState().setValue(PART, part);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART);
    }
}
