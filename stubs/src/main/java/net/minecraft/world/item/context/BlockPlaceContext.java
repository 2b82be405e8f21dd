// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: only what this project calls.
package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    /** The same placement, aimed at {@code pos} from side {@code direction}. */
    public static BlockPlaceContext at(BlockPlaceContext context, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        // Hits the block's centre; the game moves the hit half a block toward the face.
        return new BlockPlaceContext(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                new BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(pos), direction, pos, false));
    }
    /** Whether the clicked block itself gives way to the new one; if not, the block goes on its clicked face. */
    private final boolean replaceClicked;

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(level, player, hand, itemStack, hitResult);
        this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).canBeReplaced(this);
    }

    /** Where the block goes: the clicked block when it can be replaced, else the one beside its clicked face. */
    @Override
    public net.minecraft.core.BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : super.getClickedPos().relative(getClickedFace()); }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }
    /** Whether the clicked position can take a block: what is there can be replaced. */
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }
}
