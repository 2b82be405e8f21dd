package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * Telling hexes apart from other conditions, and naming who cast them.
 */
public final class Hexes {

	/** A bane with no provider, laid by an entity other than the bearer, that is a curse or resisted as a hex. */
	public static boolean isHex(LivingEntity holder, Condition condition) {
		// Conditions that come from a provider are never hexes, whatever their kind.
		if (condition.polarity() != Polarity.BANE || condition.provider().isPresent()) {
			return false;
		}
		Optional<java.util.UUID> from = condition.origin().entity();
		// A condition with no recorded entity, or one laid by its own bearer, is never a hex.
		if (from.isEmpty() || from.get().equals(holder.getUUID())) {
			return false; // no known author, or self-made
		}
		// Curses by the family registry; otherwise whatever the resist registry files under HEX.
		Optional<ConditionKind> kind = ConditionKinds.get(condition.kind());
		// A kind missing from the family registry falls through to the resist check instead of
		// failing.
		if (kind.isPresent() && kind.get().family() == Family.CURSE) {
			return true;
		}
		return ConditionResist.rule(condition.kind())
				.map(ResistRule::resistance)
				.filter(r -> r == ResistKind.HEX)
				.isPresent();
	}

	/** The entity recorded as the condition's author, if any. */
	public static Optional<java.util.UUID> maker(Condition condition) {
		// The recorded author is returned even when the condition is not a hex; callers needing a
		// hex check it with isHex first.
		return condition.origin().entity();
	}

	private Hexes() {
	}
}
