// Stand-in for Minecraft's net.minecraft.world.level.block.CampfireBlock: only what this project calls.
package net.minecraft.world.level.block;

/**
 * Not a Block subclass here, unlike Minecraft's.
 */
public class CampfireBlock {
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty LIT = net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;
    public static boolean isLitCampfire(net.minecraft.world.level.block.state.BlockState state) { return state.is(net.minecraft.tags.BlockTags.CAMPFIRES) && state.hasProperty(LIT) && state.getValue(LIT); }
}
