package com.melnevex.adventure.creature;

import com.melnevex.adventure.creature.goal.SummonMinds;
import com.melnevex.core.bond.BondTags;
import com.melnevex.core.bond.Summons;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jspecify.annotations.Nullable;

/**
 * Decides which of this mod's creatures a raised body becomes, and gives
 * summoned mobs that are not this mod's creatures the shared summon goals.
 * <p>
 * Two tags steer the choice: which bodies become something <em>other</em> than
 * a hollow thrall when they rise, and which never rise at all.
 */
@EventBusSubscriber(modid = "melnevex_adventure")
public final class Summoning {

	/** Raised as a carrion wing instead of a hollow thrall. */
	public static final TagKey<EntityType<?>> RISES_AS_WING = tag("rises_as_carrion_wing");
	/** Raised as a bone hound instead of a hollow thrall. */
	public static final TagKey<EntityType<?>> RISES_AS_HOUND = tag("rises_as_bone_hound");
	/** Never raised. */
	public static final TagKey<EntityType<?>> NEVER_RISES = tag("never_rises");

	/**
	 * Static event handlers only.
	 */
	private Summoning() {
	}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent event) {
		// Runs during common setup, after tags are declared and before any raising happens.
		Summons.installForms(Summoning::raisedForm);
	}

	/**
	 * Which creature a body of this kind rises as, or {@code null} if it cannot
	 * rise.
	 */
	public static @Nullable EntityType<? extends Mob> raisedForm(EntityType<?> body) {
		// Tag checks go through the built-in registry holder, so they follow the loaded tag data.
		Holder.Reference<EntityType<?>> holder = body.builtInRegistryHolder();
		// Players, summons, bosses, excluded types and mobs without attributes never rise.
		if (body == EntityTypes.PLAYER
				|| holder.is(BondTags.SUMMONED)
				|| holder.is(Tags.EntityTypes.BOSSES)
				|| holder.is(NEVER_RISES)
				|| !DefaultAttributes.hasSupplier(body)) {
			// A type without an attribute supplier cannot provide the stats a raised body needs.
			return null;
		}
		MobCategory category = body.getCategory();
		if (category == MobCategory.WATER_CREATURE
				|| category == MobCategory.WATER_AMBIENT
				|| category == MobCategory.UNDERGROUND_WATER_CREATURE
				|| category == MobCategory.AXOLOTLS) {
			// Water mobs are excluded, since all three forms live on land or in the air.
			return null;
		}
		// Wing wins when a type has both tags.
		if (holder.is(RISES_AS_WING)) return Creatures.CARRION_WING.type();
		if (holder.is(RISES_AS_HOUND)) return Creatures.BONE_HOUND.type();
		return Creatures.HOLLOW_THRALL.type();
	}

	/**
	 * A summoned mob that is not one of this mod's creatures gets the shared
	 * summon goals when it joins a server level.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void joined(EntityJoinLevelEvent event) {
		// Lowest priority lets every other listener cancel the join first.
		if (event.getLevel().isClientSide() || event.isCanceled()) return;
		// This mod's own creatures already add the goals in registerGoals.
		if (event.getEntity() instanceof Mob mob
				&& !(mob instanceof SummonedCreature)
				&& Summons.summoned(mob)) {
			SummonMinds.install(mob);
		}
	}

	private static TagKey<EntityType<?>> tag(String path) {
		return TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("melnevex_adventure", path));
	}
}
