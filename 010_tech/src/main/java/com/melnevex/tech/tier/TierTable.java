/*
 * of runs the rule once for every Tier in declaration order and keeps the results, so get is a map
 * lookup with no further computing. The constructor throws if a computed spec names another tier,
 * so get(t).tier() equals t for every t.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

/** A spec for every tier, computed once up front from one rule. */
public final class TierTable<S extends TierSpec> {

    private final Map<Tier, S> specs = new EnumMap<>(Tier.class);

    private TierTable(Function<Tier, S> compute) {
        for (Tier tier : Tier.values()) {
            S spec = compute.apply(tier);
            if (spec.tier() != tier) {
                throw new IllegalStateException("the spec computed for " + tier + " says it is " + spec.tier());
            }
            specs.put(tier, spec);
        }
    }

    public static <S extends TierSpec> TierTable<S> of(Function<Tier, S> compute) {
        return new TierTable<>(compute);
    }

    public S get(Tier tier) {
        // Every tier was filled at construction, so this never returns null.
        return specs.get(tier);
    }
}
