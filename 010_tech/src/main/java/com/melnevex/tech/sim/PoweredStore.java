package com.melnevex.tech.sim;

public final class PoweredStore {

    /**
     * Internal unit: one millijoule is held as 20 units, so a 5 mJ store holds 100 units.
     */
    public static final long WT_PER_MJ = 20L;

    private final long capacity;
    private long stored;

    public PoweredStore(long capacityMillijoules) {
        if (capacityMillijoules <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        // Capacity is kept in internal units; very large inputs overflow when multiplied by 20.
        this.capacity = capacityMillijoules * WT_PER_MJ;
    }

    public long storedMillijoules() {
        // Integer division drops any fraction of a millijoule, so 39 units report as 1 mJ.
        return stored / WT_PER_MJ;
    }

    public long storedWt() {
        return stored;
    }

    public long capacityWt() {
        return capacity;
    }

    public boolean isFull() {
        return stored >= capacity;
    }

    void setStoredWt(long wt) {
        // Out-of-range values are clamped into 0..capacity rather than rejected.
        this.stored = Math.clamp(wt, 0, capacity);
    }

    /**
     * Returns whether the whole demand was met this tick; an unpaid tick draws nothing and banks
     * all supply.
     */
    boolean tick(long supply, long demand, Ledger ledger) {
        long before = stored;
        boolean paid;
        if (supply >= demand) {
            long gain = supply - demand;
            if (gain > 0 && stored < capacity) {
                stored = Math.min(capacity, stored + gain);
            }
            paid = true;
        } else if (demand - supply <= stored) {
            stored -= demand - supply;
            paid = true;
        } else {
            if (supply > 0 && stored < capacity) {
                stored = Math.min(capacity, stored + supply);
            }
            paid = false;
        }
        long drawn = paid ? demand : 0L;
        // The first figure is the net change plus what was drawn, so the ledger sees gross energy
        // taken in.
        ledger.energy(stored - before + drawn, drawn, supply);
        return paid;
    }

    /**
     * Debits a fixed requirement in a single operation.
     */
    boolean spend(long wt, Ledger ledger) {
        // A zero or negative requirement always succeeds and records nothing.
        if (wt <= 0) {
            return true;
        }
        if (wt > stored) {
            return false;
        }
        stored -= wt;
        ledger.energy(0, wt, 0);
        return true;
    }

    long run(long n, long supply, long demand, Ledger ledger) {
        return run(n, supply, demand, -1, 1, ledger);
    }

    /**
     * Advances the store as if {@link #tick} ran {@code n} times with the
     * same supply and demand, and returns how many of those ticks are
     * counted by a timer that fires at {@code first}, {@code first + period},
     * and so on (or all paid ticks when {@code first} is negative).
     * <ul>
     *   <li>{@code supply >= demand}: every tick is paid and stored grows by
     *       the surplus until it reaches capacity, computed in one step.</li>
     *   <li>{@code supply < demand} with demand within capacity: the ticks
     *       that drain the store by the shortfall are collapsed, and the rest
     *       is solved in closed form, with the timer hits counted through
     *       {@link #floorSum}.</li>
     *   <li>{@code supply < demand} and demand above capacity: the ticks are
     *       stepped one by one.</li>
     * </ul>
     */
    long run(long n, long supply, long demand, long first, long period, Ledger ledger) {
        if (n <= 0) {
            return 0;
        }
        // Demand above capacity can never be paid from storage alone, so the closed form does not
        // apply and each tick is simulated.
        if (supply < demand && demand > capacity) {
            return step(n, supply, demand, first, period, ledger);
        }
        long before = stored;
        long paid;
        long paidAt;
        if (supply >= demand) {
            long gain = supply - demand;
            if (gain > 0 && stored < capacity) {
                // Ceil division gives the tick count that fills the store; with capacity 100,
                // stored 40 and gain 25, n of 3 or more ends at capacity.
                stored = n >= Math.ceilDiv(capacity - stored, gain)
                    ? capacity : stored + gain * n;
            }
            // Every tick is paid
            paid = n;
            paidAt = first < 0 ? n : countAt(0, n, first, period);
        } else {
            long a = demand - supply;
            long b = supply;
            long m = demand;

            // While the store covers the demand, each tick drops it by the
            // shortfall, so those ticks collapse to a constant drop
            long drain = stored >= m ? Math.min(n, (stored - m) / a + 1) : 0;
            stored -= drain * a;
            long rest = n - drain;
            paid = drain;
            // The drain collapse is a prefix of the run, every tick of it pays
            paidAt = first < 0 ? 0 : countAt(0, drain, first, period);
            if (rest > 0) {
                long y = stored;
                // After the drain, stored stays below demand, so supply accumulates and every
                // demand's worth paid empties it; pays are floor(total / m) and the remainder is
                // kept.
                long total = y + rest * b;
                paid += total / m;
                stored = total % m;
                // When every paid tick counts, c0 = n leaves the floor-sum step out and paidAt is
                // set from paid below.
                long c0 = first < 0 ? n : firstAtOrAfter(drain, first, period);
                if (c0 < n) {
                    long k = (n - 1 - c0) / period + 1;
                    long base = y + (c0 - drain) * b;
                    // Tick i pays when the running total crosses a multiple of m, so the
                    // difference of two floor sums counts the crossings at the timer's ticks.
                    paidAt += floorSum(k, m, period * b, base + b) - floorSum(k, m, period * b, base);
                }
            }
            if (first < 0) {
                paidAt = paid;
            }
        }
        long drawn = paid * demand;
        ledger.energy(stored - before + drawn, drawn, supply * n);
        return paidAt;
    }

    /**
     * The number of ticks until {@code paid} ticks have been paid, with supply
     * and demand held as in {@link #run}. Answers {@link Long#MAX_VALUE} when
     * that never happens.
     */
    long ticksForPaid(long paid, long supply, long demand) {
        if (paid <= 0) {
            return 0;
        }
        if (supply >= demand) {
            return paid;
        }
        if (demand > capacity) {
            return stepTicksForPaid(paid, supply, demand);
        }
        long a = demand - supply;
        long b = supply;
        long m = demand;
        long drain = stored >= m ? (stored - m) / a + 1 : 0;
        if (paid <= drain) {
            return paid;
        }
        long left = paid - drain;
        long y = stored - drain * a;
        if (b == 0) {
            return Long.MAX_VALUE;
        }
        // Each later pay needs m more units, arriving at b per tick; ceiling division gives the
        // ticks to reach the left-th pay.
        return drain + Math.ceilDiv(left * m - y, b);
    }

    /**
     * The ticks until the store holds {@code target}. A rising store is
     * computed directly, a falling one below the demand is stepped on a copy.
     * A store that will never reach the target answers {@link Long#MAX_VALUE}.
     */
    long ticksUntilStored(long target, long supply, long demand) {
        if (stored >= target) {
            return 0;
        }
        if (target > capacity) {
            return Long.MAX_VALUE;
        }
        if (supply > demand) {
            return Math.ceilDiv(target - stored, supply - demand);
        }
        // With no surplus the store can only hold steady or cycle below demand, so a target at or
        // above demand is never reached.
        if (supply == demand || target >= demand) {
            return Long.MAX_VALUE;
        }
        PoweredStore probe = copy();
        Ledger scratch = new Ledger();
        // The bound covers the drain plus one cycle of refilling to demand; past it the pattern
        // repeats without reaching the target.
        for (long i = 1; i <= demand + stored / Math.max(1, demand - supply) + 1; i++) {
            probe.tick(supply, demand, scratch);
            if (probe.stored >= target) {
                return i;
            }
        }
        return Long.MAX_VALUE;
    }

    PoweredStore copy() {
        // Capacity is given back in millijoules since the constructor multiplies by 20 again.
        PoweredStore c = new PoweredStore(capacity / WT_PER_MJ);
        c.stored = stored;
        return c;
    }

    private long step(long n, long supply, long demand, long first, long period, Ledger ledger) {
        long paidAt = 0;
        for (long i = 0; i < n; i++) {
            boolean paid = tick(supply, demand, ledger);
            // Operator precedence groups the && first, so the timer test applies only when first
            // is non-negative.
            if (paid && (first < 0 || i >= first && (i - first) % period == 0)) {
                paidAt++;
            }
        }
        return paidAt;
    }

    private static final long MAX_STALL_TICKS = 1_000_000L;

    /**
     * Steps a copy tick by tick and returns how many ticks pass before it has
     * paid {@code paid}, or {@link Long#MAX_VALUE} if that does not happen
     * within {@link #MAX_STALL_TICKS}.
     */
    private long stepTicksForPaid(long paid, long supply, long demand) {
        PoweredStore probe = copy();
        Ledger scratch = new Ledger();
        long seen = 0;
        for (long i = 1; i < MAX_STALL_TICKS; i++) {
            if (probe.tick(supply, demand, scratch)) {
                seen++;
                if (seen == paid) {
                    return i;
                }
            }
        }
        return Long.MAX_VALUE;
    }

    /**
     * How many of the ticks {@code from <= t < to} the timer fires at, the
     * timer firing at {@code first}, {@code first + period} and so on.
     */
    private static long countAt(long from, long to, long first, long period) {
        long c = firstAtOrAfter(from, first, period);
        return c < to ? (to - 1 - c) / period + 1 : 0;
    }

    /**
     * The first tick of the timer at {@code from} or later.
     */
    private static long firstAtOrAfter(long from, long first, long period) {
        if (from <= first) {
            return first;
        }
        return first + Math.ceilDiv(from - first, period) * period;
    }

    /**
     * {@code sum_{i=0}^{n-1} floor((a*i + b) / m)}, the classic floor-sum line,
     * for non-negative {@code a}, {@code b}, and a positive {@code m}.
     */
    static long floorSum(long n, long m, long a, long b) {
        long ans = 0;
        while (true) {
            if (a >= m) {
                // Peels the whole-multiple part of a out of every term; sum of i for i below n is
                // n(n-1)/2.
                ans += n * (n - 1) / 2 * (a / m);
                a %= m;
            }
            if (b >= m) {
                ans += n * (b / m);
                b %= m;
            }
            long yMax = a * n + b;
            if (yMax < m) {
                return ans;
            }
            // Swaps the roles of a and m, so the loop runs a Euclid-like number of rounds.
            n = yMax / m;
            b = yMax % m;
            long t = m;
            m = a;
            a = t;
        }
    }
}
