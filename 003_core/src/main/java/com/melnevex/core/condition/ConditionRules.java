package com.melnevex.core.condition;

import org.jspecify.annotations.Nullable;

/**
 * The pure rules conditions follow: the stage clock and how a new application meets one already
 * present.
 */
public final class ConditionRules {

	private ConditionRules() {}

	/**
	 * The stage the clock gives: one more stage every {@code stageTicks} from {@code startedAt},
	 * never below the stage already reached and never past {@code stages}. Without a stage length
	 * the stage stays where it is.
	 */
	public static int stageAt(int stage, long startedAt, int stageTicks, int stages, long now) {
		// A zero or negative stage length means no clock, which also avoids dividing by zero.
		if (stageTicks <= 0) return stage;
		// Stage 1 starts at startedAt, and a now earlier than that counts as 0. For example, 250
		// ticks in with a stage length of 100 gives 1 + 2 = 3.
		long clock = 1 + Math.max(0, now - startedAt) / stageTicks;
		// The result is capped at stages, taken as at least 1, and never falls below the stage
		// already reached.
		return (int) Math.min(Math.max(1, stages), Math.max(stage, clock));
	}

	/** The game time the next stage begins, or -1 on the last stage or without a stage length. */
	public static long nextStageAt(long startedAt, int stageTicks, int stages, int stage) {
		if (stageTicks <= 0 || stage >= stages) return -1L;
		// Stage n ends n stage lengths after the start. For example, stage 2 at 100 ticks a stage
		// from 1000 ends at 1200.
		return startedAt + (long) Math.max(1, stage) * stageTicks;
	}

	/**
	 * What stands after {@code incoming} meets {@code old} of the same kind under {@code stacking}.
	 * With nothing present, or only an expired instance, the incoming condition stands as it is.
	 */
	public static Condition merge(@Nullable Condition old, Condition incoming, ConditionKind.Stacking stacking,
			int stages, long now) {
		// An expired old instance counts as absent.
		if (old == null || old.expired(now)) return incoming;
		return switch (stacking) {
			case REPLACE -> incoming;
			case REFRESH -> refresh(old, incoming);
			case EXTEND -> {
				// If either side has no end the result is endless. Otherwise the incoming duration
				// is added to the old end.
				long ends = !old.hasEnd() || !incoming.hasEnd() ? -1L : old.endsAt() + incoming.duration();
				yield old.withEndsAt(ends).withStage(Math.max(old.stage(), incoming.stage()));
			}
			case KEEP_STRONGEST -> incoming.stage() > old.stage() ? incoming
					: incoming.stage() == old.stage() ? refresh(old, incoming) : old;
			// The incoming stage, taken as at least 1, is added to the old one. For example, stage
			// 2 plus 1 with 4 stages gives 3.
			case ADD_STAGE -> refresh(old, incoming)
					.withStage(Math.min(Math.max(1, stages), old.stage() + Math.max(1, incoming.stage())));
		};
	}

	/** The old instance, raised to the incoming stage and lasting to the later end. */
	private static Condition refresh(Condition old, Condition incoming) {
		long ends = !old.hasEnd() || !incoming.hasEnd() ? -1L : Math.max(old.endsAt(), incoming.endsAt());
		Condition out = old.withEndsAt(ends).withStage(Math.max(old.stage(), incoming.stage()));
		// Severity only ever rises here.
		if (incoming.severity() > out.severity()) out = out.withSeverity(incoming.severity());
		return out;
	}
}
