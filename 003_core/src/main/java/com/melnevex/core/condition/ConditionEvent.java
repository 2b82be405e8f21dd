package com.melnevex.core.condition;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/**
 * Posted on the game bus as conditions land, move stage and end. Server side only.
 */
public abstract class ConditionEvent extends Event {

	/**
	 * Both fields are fixed at construction; each subclass adds only the value from before the
	 * change.
	 */
	private final LivingEntity holder;
	private final Condition condition;

	protected ConditionEvent(LivingEntity holder, Condition condition) {
		this.holder = holder;
		this.condition = condition;
	}

	public LivingEntity getHolder() {
		return holder;
	}

	public Condition getCondition() {
		return condition;
	}

	/** A condition was stored: newly, or changed by a new application. */
	public static final class Applied extends ConditionEvent {
		/** {@code old} is what stood before, or {@code null} for a fresh application. */
		private final @Nullable Condition old;

		public Applied(LivingEntity holder, Condition condition, @Nullable Condition old) {
			super(holder, condition);
			this.old = old;
		}

		public @Nullable Condition getOld() {
			return old;
		}
	}

	/** A condition ended. */
	public static final class Ended extends ConditionEvent {
		private final EndReason reason;

		/**
		 * The reason is whatever the poster passed, such as EXPIRED or REMOVED from EffectBridge.
		 */
		public Ended(LivingEntity holder, Condition condition, EndReason reason) {
			super(holder, condition);
			this.reason = reason;
		}

		public EndReason getReason() {
			return reason;
		}
	}

	/** An active condition moved to another stage. */
	public static final class StageChanged extends ConditionEvent {
		/**
		 * The stage before the move. The new stage is read from getCondition().
		 */
		private final int oldStage;

		public StageChanged(LivingEntity holder, Condition condition, int oldStage) {
			super(holder, condition);
			this.oldStage = oldStage;
		}

		public int getOldStage() {
			return oldStage;
		}
	}
}
