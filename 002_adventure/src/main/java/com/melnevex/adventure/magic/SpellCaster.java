/*
 * Turns a valid Spell into effects in the world for a server player. cast checks the Arcana level,
 * spends Tuft for the discounted cost and resolves one Targets from the form. It then runs every
 * chain step through apply, which acts on each entity and passes any landed block on to
 * blockEffect. The burst radius of 3 plus 2 per WIDEN is worked out separately in targets,
 * blockEffect and Spell.describe, so all three must stay in step. amountText formats description
 * numbers from the same power and duration multipliers that apply uses.
 */
package com.melnevex.adventure.magic;

import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgEvents;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.rpg.Tuft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shapes a spell into its forms, runs its effects, pays its cost, and grants Arcana XP.
 */
public final class SpellCaster {

	public static final double TOUCH_RANGE = 5.0;

	public static final double BOLT_RANGE = 32.0;

	/** Where a spell landed — entities and/or a block. */
	public record Targets(List<LivingEntity> entities, @Nullable BlockPos block, Direction face, Vec3 point) {
	}

	/**
	 * The Arcana perk acts as a discount fraction taken off the base cost; for example, a base
	 * cost of 20 with a perk of 0.25 costs 15.
	 */
	public static float cost(ServerPlayer player, Spell spell) {
		int arcana = RpgData.rpg(player).level(Skill.ARCANA);
		return (float) (spell.baseCost() * (1 - Skill.ARCANA.perk(arcana)));
	}

	/**
	 * Casts a spell from a player. Checks level and tuft, shapes, applies, pays, earns.
	 *
	 * @param forced a pre-aimed target, or null to shape the cast from where the player looks
	 * @return whether the spell went off
	 */
	public static boolean cast(ServerPlayer player, Spell spell, @Nullable LivingEntity forced, boolean quiet) {
		// Validity is checked before level and Tuft, so a malformed spell sends no message and
		// costs nothing.
		if (!spell.valid())
			return false;
		if (RpgData.rpg(player).level(Skill.ARCANA) < spell.arcanaNeeded()) {
			if (!quiet)
				player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.spell.arcana",
						spell.arcanaNeeded()));
			return false;
		}
		float cost = cost(player, spell);
		// Tuft is spent before any targeting, so a cast that finds no target still pays. quiet
		// only hides the messages; the cast still fails.
		if (!Tuft.spend(player, cost)) {
			if (!quiet)
				player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.spell.tuft",
						String.format(Locale.ROOT, "%.0f", cost),
						String.format(Locale.ROOT, "%.0f", Tuft.get(player))));
			return false;
		}
		ServerLevel level = player.level();
		// Targets are resolved once and shared by every step, so a chain like freeze then harm
		// hits the same entities.
		Targets targets = targets(player, spell, forced, level);
		double power = player.getAttributeValue(AdventureAttributes.SPELL_POWER);
		for (Spell.Step step : spell.steps())
			apply(player, level, step, targets, spell, power);
		// XP equals the rounded cost, with a floor of 1: a cost of 0.4 rounds to 0 but still
		// grants 1.
		RpgEvents.grantSkill(player, Skill.ARCANA, Math.max(1, Math.round(cost)));
		level.playSound(null, player.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.5f, 1.4f);
		return true;
	}

	private static Targets targets(ServerPlayer player, Spell spell, @Nullable LivingEntity forced, ServerLevel level) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		// The particle colour comes from the first step's effect with the alpha bits masked off,
		// or white when there are no steps.
		int color = spell.steps().isEmpty() ? 0xFFFFFF
				: spell.steps().getFirst().effect().color() & 0xFFFFFF;
		switch (spell.form()) {
		case SELF -> {
			// SELF targets the caster and the block under their feet, with the face set to UP.
			return new Targets(List.of(player), player.blockPosition().below(), Direction.UP, player.position());
		}
		case BURST -> {
			// A burst centres on the forced target when there is one. With two WIDEN the radius is
			// 7; the inflated AABB is a cube, so the distance filter trims it to a sphere.
			Vec3 centre = forced != null ? forced.position() : player.position();
			double r = 3 + 2 * spell.widen();
			List<LivingEntity> hit = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
					new AABB(centre, centre).inflate(r),
					e -> e != player && e.isAlive() && e.position().distanceTo(centre) <= r));
			ring(level, centre, r, color);
			return new Targets(hit, BlockPos.containing(centre).below(), Direction.UP, centre);
		}
		// Every other form, TOUCH included, traces a ray, and BOLT reaches further; a forced
		// target skips the trace.
		default -> {
			if (forced != null)
				return new Targets(List.of(forced), forced.blockPosition(), Direction.UP,
						forced.position());
			double range = spell.form() == Glyph.BOLT ? BOLT_RANGE : TOUCH_RANGE;
			Vec3 end = eye.add(look.scale(range));
			// The block ray runs first so that the entity search stops at the first solid surface
			// instead of reaching through walls.
			BlockHitResult block = level.clip(new ClipContext(eye, end,
					ClipContext.Block.OUTLINE,
					ClipContext.Fluid.NONE, player));
			Vec3 blockEnd = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
			EntityHitResult entity = ProjectileUtil.getEntityHitResult(level, player, eye, blockEnd,
					player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0),
					e -> e instanceof LivingEntity && e.isAlive() && e != player, 0.3f);
			// An entity hit takes precedence over the block behind it.
			Vec3 at = entity != null ? entity.getLocation() : blockEnd;
			if (spell.form() == Glyph.BOLT)
				beam(level, eye.add(look.scale(0.6)), at, color);
			if (entity != null && entity.getEntity() instanceof LivingEntity living)
				return new Targets(List.of(living), living.blockPosition(), Direction.UP, at);
			// On a miss the block is null, so blockEffect is skipped, but the point is still the
			// end of the ray, so BLINK still moves the caster there.
			BlockPos pos = block.getType() == HitResult.Type.BLOCK ? block.getBlockPos() : null;
			return new Targets(List.of(), pos, block.getDirection(), at);
		}
		}
	}

	private static void apply(ServerPlayer caster, ServerLevel level, Spell.Step step, Targets t, Spell spell,
			double spellPower) {
		// p folds the amplify multiplier into the spell power attribute. The base duration is 80
		// ticks (4 seconds) and doubles per extend, so one extend gives 160.
		double p = step.power() * spellPower;
		int ticks = (int) Math.round(80 * step.duration());
		for (LivingEntity e : t.entities()) {
			switch (step.effect()) {
			case HARM -> e.hurtServer(level, level.damageSources().indirectMagic(caster, caster), (float) (4 * p));
			case HEAL -> e.heal((float) (4 * p));
			case IGNITE -> e.igniteForSeconds((float) (4 * step.duration()));
			case FREEZE -> {
				e.clearFire();
				// The slowness amplifier is round(p + 0.5) capped at 4; for example, p = 1 gives
				// 2.
				e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, (int) Math.min(4, Math.round(p + 0.5))));
				// Frozen ticks are raised to at least 140 and never lowered.
				e.setTicksFrozen(Math.max(e.getTicksFrozen(), 140));
			}
			case PUSH -> {
				Vec3 away = e.position().subtract(caster.position()).normalize();
				e.push(away.x * 1.2 * p, 0.35, away.z * 1.2 * p);
				// syncVelocity makes the server send the new motion to clients.
				e.syncVelocity = true;
			}
			case PULL -> {
				Vec3 toward = caster.position().subtract(e.position()).normalize();
				e.push(toward.x * 1.1 * p, 0.3, toward.z * 1.1 * p);
				e.syncVelocity = true;
			}
			case LIFT ->
				e.addEffect(new MobEffectInstance(MobEffects.LEVITATION, (int) Math.round(40 * step.duration()), (int) Math.min(3, p)));
			case LIGHT ->
				e.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks * 2, 0));
			case SHIELD ->
				e.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, (int) Math.round(200 * step.duration()), (int) Math.min(4, p)));
			case HASTE ->
				e.addEffect(new MobEffectInstance(MobEffects.SPEED, (int) Math.round(160 * step.duration()), (int) Math.min(3, p)));
			// Effects with no entity action, such as BLINK, GROW or BREAK, still show particles on
			// each target.
			default -> {
			}
			}
			level.sendParticles(dust(step.effect().color()), e.getX(), e.getY(0.6), e.getZ(), 10, 0.3,
					0.4, 0.3, 0.0);
		}
		// BLINK runs once per step, whether or not any entity was hit. The 0.1 lift keeps the
		// caster above the landing surface, and fall distance is cleared.
		if (step.effect() == Glyph.BLINK) {
			Vec3 at = t.point();
			caster.teleportTo(at.x, at.y + 0.1, at.z);
			caster.resetFallDistance();
			level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + 1, at.z, 30, 0.3, 0.6, 0.3, 0.05);
		}
		// The block pass receives p, not the raw spell power, so the BREAK budget and hardness
		// limit grow with both amplify and the attribute.
		if (t.block() != null)
			blockEffect(caster, level, step, t, spell, p);
	}

	private static void blockEffect(ServerPlayer caster, ServerLevel level, Spell.Step step, Targets t, Spell spell,
			double p) {
		List<BlockPos> blocks = new ArrayList<>();
		// A burst covers a square of side 2r around the block under the centre, from 1 below it to
		// 2 above, trimmed by squared distance; r = 3 keeps positions within 9.
		if (spell.form() == Glyph.BURST) {
			int r = 3 + 2 * spell.widen();
			for (BlockPos pos : BlockPos.betweenClosed(t.block().offset(-r, -1, -r), t.block().offset(r, 2, r)))
				if (pos.distSqr(t.block()) <= r * r)
					blocks.add(pos.immutable());
		} else
			blocks.add(t.block());
		// BREAK may break round(1 + p) blocks, for example 3 when p = 1.5. Every other effect is
		// capped at 64 changes.
		int budget = step.effect() == Glyph.BREAK ? (int) Math.round(1 + p) : 64;
		for (BlockPos pos : blocks) {
			if (budget <= 0)
				break;
			// Positions the caster may not interact with are skipped, and they use none of the
			// budget.
			if (!caster.mayInteract(level, pos))
				continue;
			BlockState state = level.getBlockState(pos);
			// A burst works on the space above each block; other forms work on the neighbour
			// across the face that was hit, which is where fire or light goes.
			BlockPos front = spell.form() == Glyph.BURST ? pos.above() : pos.relative(t.face());
			switch (step.effect()) {
			case IGNITE -> {
				// Fire is placed only for non-burst forms, and only into air where fire can
				// survive.
				if (spell.form() != Glyph.BURST && level.getBlockState(front).isAir()
						&& Blocks.FIRE.defaultBlockState().canSurvive(level, front)) {
					level.setBlock(front, Blocks.FIRE.defaultBlockState(), 11);
					budget--;
				}
			}
			case FREEZE -> {
				if (state.is(Blocks.WATER) && state.getFluidState().isSource()) {
					level.setBlock(pos, Blocks.ICE.defaultBlockState(), 3);
					budget--;
				}
			}
			case LIGHT -> {
				// Light blocks are placed only for non-burst forms, and only into air.
				if (spell.form() != Glyph.BURST && level.getBlockState(front).isAir()) {
					level.setBlock(front, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 14), 3);
					budget--;
				}
			}
			case GROW -> {
				if (BoneMealItem.growCrop(new ItemStack(Items.BONE_MEAL), level, pos)) {
					level.levelEvent(1505, pos, 15);
					budget--;
				}
			}
			case BREAK -> {
				float hardness = state.getDestroySpeed(level, pos);
				// A block breaks only if it is not air, has no block entity and has a hardness
				// from 0 to 2.5p. A negative hardness, which means unbreakable, is excluded. Drops
				// are kept.
				if (!state.isAir() && hardness >= 0 && hardness <= 2.5 * p && level.getBlockEntity(pos) == null) {
					level.destroyBlock(pos, true, caster);
					budget--;
				}
			}
			// Effects with no block action set the budget to zero, which ends the loop after the
			// first position.
			default -> budget = 0;
			}
		}
	}

	private static DustParticleOptions dust(int argb) {
		return new DustParticleOptions(argb & 0xFFFFFF, 1.2f);
	}

	private static void beam(ServerLevel level, Vec3 from, Vec3 to, int rgb) {
		Vec3 d = to.subtract(from);
		// The beam uses about 3 particles per block of length, with at least 2 steps; the
		// inclusive loop draws steps + 1 points, so both ends are shown.
		int steps = (int) Math.max(2, d.length() * 3);
		for (int i = 0; i <= steps; i++) {
			Vec3 p = from.add(d.scale(i / (double) steps));
			level.sendParticles(dust(rgb), p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
		}
		level.sendParticles(ParticleTypes.ENCHANTED_HIT, to.x, to.y, to.z, 8, 0.2, 0.2, 0.2, 0.2);
	}

	private static void ring(ServerLevel level, Vec3 c, double r, int rgb) {
		// The ring is 48 evenly spaced points on the radius, drawn 0.3 above the centre.
		for (int i = 0; i < 48; i++) {
			double a = Math.PI * 2 * i / 48;
			level.sendParticles(dust(rgb), c.x + Math.cos(a) * r, c.y + 0.3, c.z + Math.sin(a) * r, 1, 0, 0.05, 0,
					0.0);
		}
	}

	/**
	 * The outcome of an effect as a number for its description: an amount, a number of seconds, or a power.
	 */
	public static String amountText(Glyph effect, double power, double duration) {
		// Each case scales power or duration by the same base factors apply uses, turned into
		// whole numbers, or one decimal place for BREAK and the default.
		return switch (effect) {
		case HARM, HEAL -> String.format(Locale.ROOT, "%.0f", 4 * power);
		case IGNITE, FREEZE, LIGHT -> String.format(Locale.ROOT, "%.0f", 4 * duration);
		case LIFT -> String.format(Locale.ROOT, "%.0f", 2 * duration);
		case SHIELD -> String.format(Locale.ROOT, "%.0f", 4 * Math.floor(Math.min(4, power) + 1));
		case HASTE -> String.format(Locale.ROOT, "%.0f", 8 * duration);
		case BREAK -> String.format(Locale.ROOT, "%.1f", 2.5 * power);
		default -> String.format(Locale.ROOT, "%.1f", power);
		};
	}

	/**
	 * The class only holds static methods.
	 */
	private SpellCaster() {
	}
}
