/*
 * Turns hung herbs into fuel and fuel into dried herbs: using an herb or bitterbark on the rack
 * adds HERB_TICKS of fuel to its practice entity, and each rate call burns fuel and returns the
 * yield a minute, or zero when the burn fails. The moonlit test feeds both rate and why, so the
 * shown rate and the status message always match. Falling-blossom particles show only while the
 * block state is LIT.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Drying Rack, a witchery {@link PracticeBlock}. Hung herbs are its fuel; while they last it yields
 * dried herbs, twice as fast under a full moon in the open sky at night.
 */
public final class DryingRackBlock extends PracticeBlock {

	/** TWEAK ME: dried reagents a minute, base. */
	public static final double DRIED_A_MINUTE = 2.0D;

	/** Open sky, night, and a full moon. */
	public static boolean moonlit(ServerLevel level, BlockPos pos) {
		// All three must hold: a clear view of the sky above the rack, night as the kettle judges
		// it, and a moon at least 0.99 bright.
		return level.canSeeSky(pos.above()) && KettleBlockEntity.night(level, pos)
				&& level.getMoonBrightness(pos) >= 0.99F;
	}

	/** Full width, 14 pixels tall. */
	private static final VoxelShape SHAPE = Block.column(16.0D, 0.0D, 14.0D);

	public DryingRackBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public School school() {
		return School.WITCHERY;
	}

	@Override
	public Item reagent() {
		return WitcheryContent.DRIED_HERBS.get();
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}

	/** Fuel ticks one hung herb buys. */
	public static final int HERB_TICKS = 640;

	@Override
	public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
		boolean moon = moonlit(level, pos);
		// Moonlight burns fuel twice as fast and yields twice as fast, so one herb's 640 ticks
		// last 16 calls instead of 32, but it gives the same total output.
		if (!practice.burn(moon ? 40 : 20)) {
			return 0.0D; // no herbs hung
		}
		return DRIED_A_MINUTE * (moon ? 2 : 1);
	}

	@Override
	public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
		if (practice.fuel() <= 0) {
			return say("drying_rack.bare", reagentName());
		}
		boolean moon = moonlit(level, pos);
		return say(moon ? "drying_rack.moon" : "drying_rack.drying",
				perMinute(DRIED_A_MINUTE * (moon ? 2 : 1)), reagentName(), (practice.fuel() + HERB_TICKS - 1) / HERB_TICKS);
	}

	/** Herbs and bitterbark can be hung here. */
	public static boolean herb(ItemStack stack) {
		return stack.is(Virtue.HERBS) || stack.is(WitcheryContent.BITTERBARK.get());
	}

	@Override
	protected @Nullable InteractionResult useExtra(ItemStack stack, ServerLevel level, BlockPos pos, ServerPlayer player,
	                                     PracticeBlockEntity practice) {
		if (!herb(stack)) {
			// Null means this item is not handled here.
			return null;
		}
		// A full rack still answers SUCCESS, but the stack is left untouched.
		if (!practice.addFuel(HERB_TICKS)) {
			player.sendOverlayMessage(say("drying_rack.full"));
			return InteractionResult.SUCCESS;
		}
		if (!player.isCreative()) {
			stack.shrink(1);
		}
		level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_PLACE,
				SoundSource.BLOCKS, 0.6F, 1.2F);
		player.sendOverlayMessage(say("drying_rack.hung", (practice.fuel() + HERB_TICKS - 1) / HERB_TICKS));
		return InteractionResult.SUCCESS;
	}

	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// Each animation tick has a one in four chance of a particle.
		if (!state.getValue(LIT) || random.nextInt(4) != 0) {
			return; // unlit, or not this tick
		}
		level.addParticle(ParticleTypes.FALLING_SPORE_BLOSSOM, pos.getX() + 0.2 + random.nextDouble() * 0.6,
				pos.getY() + 0.8, pos.getZ() + 0.2 + random.nextDouble() * 0.6, 0.0D, 0.0D, 0.0D);
	}
}
