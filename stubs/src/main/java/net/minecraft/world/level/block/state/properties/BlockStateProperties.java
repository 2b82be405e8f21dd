// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: only what this project calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    private BlockStateProperties() {}

    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);
}
