// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractBedBlock: only what this project calls.
package net.minecraft.world.level.block;

public abstract class AbstractBedBlock extends Block {
    /** The bed rule where it stands: ordinary beds sleep when dark. */
    public net.minecraft.world.attribute.BedRule getBedRule(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return net.minecraft.world.attribute.BedRule.DEFAULT;
    }
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> PART =
            net.minecraft.world.level.block.state.properties.EnumProperty.create("part", net.minecraft.world.level.block.state.properties.BedPart.class);
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING =
            net.minecraft.world.level.block.state.properties.EnumProperty.create("facing", net.minecraft.core.Direction.class);

    protected AbstractBedBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }
    /** A bed faces its way, and is a head and a foot. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) { builder.add(FACING, PART); }
}
