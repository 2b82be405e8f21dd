package com.melnevex.core.resist;

import com.melnevex.core.environment.Tolerance;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.jspecify.annotations.Nullable;

/**
 * Reads a creature's current resistance from its synced attribute and runs it through
 * {@link ResistMath}.
 */
public final class Resistances {

    private Resistances() {}

    /** The entity's resistance of the given kind; 0 for non-living entities or before the attribute has bound. */
    public static double value(@Nullable Entity entity, ResistKind kind) {
        // bound check avoids resolving an unbound holder early in loading.
        if (!(entity instanceof LivingEntity living) || !CoreResist.bound(kind)) return 0;
        AttributeInstance instance = living.getAttribute(kind.attribute());
        // Includes worn modifiers, so the value is the total across all equipment.
        return instance == null ? 0.0 : instance.getValue();
    }

    public static boolean blocks(@Nullable Entity entity, ResistKind kind, double strength) {
        return ResistMath.blocks(value(entity, kind), strength);
    }

    /** A one-shot amount into what lands on this creature. */
    public static double scale(@Nullable Entity entity, ResistKind kind, double amount) {
        return ResistMath.scale(value(entity, kind), amount);
    }

    public static double factor(@Nullable Entity entity, ResistKind kind) {
        return ResistMath.factor(value(entity, kind));
    }

    public static Resisted check(@Nullable Entity entity, ResistKind kind, double strength) {
        double value = value(entity, kind);
        return new Resisted(kind, value, strength, ResistMath.outcome(value, strength));
    }

    public static Resisted check(@Nullable Entity entity, ResistRule rule, int level) {
        return check(entity, rule.resistance(), rule.strengthAt(level));
    }

    /**
     * Widens the temperature range of a tolerance by the entity's thermal resistance; the
     * other fields stay as they are.
     */
    public static Tolerance tolerance(@Nullable Entity entity, Tolerance base) {
        double d = ResistMath.widenDegrees(value(entity, ResistKind.THERMAL));
        if (d == 0) return base;
        var t = base.temperatureC();
        double min = t.min() - d, max = t.max() + d;
        // Example: range 10..20 with d = -6 would give 16..14, so both ends become 15.
        if (min > max) min = max = (t.min() + t.max()) / 2; // enough negatives collapse the window to its midpoint
        // Rebuilt field by field, so new Tolerance fields must be carried over here.
        return new Tolerance(base.breathes(), base.pressureAtm(), base.comfortAtm(), new Tolerance.Range(min, max));
    }
}
