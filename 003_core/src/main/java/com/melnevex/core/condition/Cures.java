package com.melnevex.core.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * The cures loaded this game. Static, like {@link ConditionKinds}.
 */
public final class Cures {

	/**
	 * Copy-on-write lets lookups iterate without locking while registration replaces entries. Each
	 * loop works on a snapshot.
	 */
	private static final List<Cure> CURES = new CopyOnWriteArrayList<>();

	private Cures() {
	}

	/** Registers a cure. A cure with the same id replaces the one it shares it with. */
	public static Cure register(Cure cure) {
		// A replacement is appended at the end rather than kept in place, which changes which cure
		// apply() tries first.
		CURES.removeIf(c -> c.id().equals(cure.id()));
		CURES.add(cure);

		return cure;
	}

	public static List<Cure> all() {
		return List.copyOf(CURES);
	}

	/** The cures that reach this condition — by kind, by family, or by school. */
	public static List<Cure> reaching(Condition condition) {
		List<Cure> out = new ArrayList<>();

		for (Cure cure : CURES) {
			if (cure.reaches(condition)) {
				out.add(cure);
			}
		}

		return out;
	}

	/** The cures this stack is. Empty for an item that cures nothing. */
	public static List<Cure> of(ItemStack stack) {
		List<Cure> out = new ArrayList<>();

		for (Cure cure : CURES) {
			if (cure.remedy(stack)) {
				out.add(cure);
			}
		}

		return out;
	}

	/**
	 * Applies a cure to a holder explicitly. Reaches the manual cures too.
	 *
	 * @return how many conditions the cure ended or eased
	 */
	public static int apply(LivingEntity holder, ItemStack stack) {
		return apply(holder, stack, false);
	}

	/** As {@link #apply(LivingEntity, ItemStack)}, told whether the item was consumed by the use. */
	static int apply(LivingEntity holder, ItemStack stack, boolean usedUp) {
		// Only the server side changes conditions. Client calls and empty stacks report no change.
		if (holder.level().isClientSide() || stack.isEmpty()) {
			return 0;
		}

		List<Cure> cures = of(stack);

		// A used-up item only brings the cures that work on use.
		if (usedUp) {
			// The list from of() is a fresh ArrayList, so it can be pruned in place.
			cures.removeIf(c -> !c.onUse());
		}

		if (cures.isEmpty()) {
			return 0;
		}

		Component by = stack.getHoverName();
		int changed = 0;

		for (Condition condition : Conditions.of(holder)) {
			// Conditions held up by a provider are left to it.
			if (condition.provider().isPresent()) {
				continue;
			}

			// When several of the stack's cures reach a condition, the earliest registered one
			// decides whether it is ended or eased.
			Optional<Cure> cure = cures.stream().filter(c -> c.reaches(condition)).findFirst();

			if (cure.isEmpty()) {
				continue;
			}

			boolean done;

			// A condition at stage 1 cannot step down, so an easing cure ends it instead, as
			// Action.EASES documents.
			if (cure.get().action() == Cure.Action.EASES && condition.stage() > 1) {
				done = Conditions.ease(holder, condition.kind());
			} else {
				// The stack's name is passed along as the cause of the end.
				done = Conditions.cure(holder, condition.kind(), by);
			}

			if (done) {
				changed++;
			}
		}

		return changed;
	}

	/** Finishing using an item applies the cures that work on use. */
	static void onFinishUsing(LivingEntityUseItemEvent.Finish event) {
		// true means only cures that work on use apply here; manual cures need the public apply.
		apply(event.getEntity(), event.getItem(), true);
	}
}
