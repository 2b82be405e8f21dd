package com.melnevex.tech.sim;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.function.Predicate;

/**
 * Jumps across several cycles at once for controllers that have routes.
 * <p>
 * The budget and cursor feeding the routes step the same way every cycle, so
 * the items each route moves over a run of cycles follow a repeating pattern
 * and can be computed in closed form. The stored level is advanced by the net
 * gain per cycle, with the first cycle it clamps at capacity found by a
 * binary search.
 * <p>
 * A cycle is 10 ticks, the controller draws 500 per tick and each moved item
 * costs 20000.
 */
final class RouteJump {

    private RouteJump() {
    }

    /**
     * Jumps as many whole cycles as is safe, returning the tick the walk
     * should pick up at (unchanged if it cannot).
     */
    static long jump(Site site, Controller c, long next, long limit) {
        int n = c.routes.size();
        // Fewer than two cycles of room makes a jump not worth doing.
        if (n == 0 || limit - next < 20) {
            return next;
        }
        Buffer[] from = new Buffer[n];
        Buffer[] to = new Buffer[n];
        for (int r = 0; r < n; r++) {
            Route route = c.routes.get(r);
            if (site.node(route.from()) instanceof Buffer a
                && site.node(route.to()) instanceof Buffer b && a != b) {
                // Each buffer must be touched by only one route end, so the moves computed per
                // route cannot interfere.
                if (site.routeEnds(a.key) != 1 || site.routeEnds(b.key) != 1) {
                    return next;
                }
                from[r] = a;
                to[r] = b;
            } else {
                return next;
            }
        }
        // A jump must not cross a pending action or a change in power supply.
        limit = Math.min(limit, Math.min(site.nextActionTick(), site.power.nextChange(next - 10)));
        if (limit <= next) {
            return next;
        }
        long window = (limit - 1 - next) / 10 + 1;
        if (window < 2) {
            return next;
        }
        Pattern pattern = new Pattern(c);
        long supply = c.supply(next - 10);
        long gain = (supply - 500) * 10;
        long mostSpent = 20000L * pattern.biggestCycle;
        // The per-cycle gain must cover the largest cycle's item cost and the store must hold it,
        // so the stored level never goes negative inside the jump.
        if (supply < 500 || gain < mostSpent || c.store.capacityWt() < mostSpent) {
            return next;
        }
        long k = window;
        for (int r = 0; r < n && k > 0; r++) {
            // Dry-runs the move on scratch copies to find how many items fit.
            long room = bulk(from[r], to[r], c.filter(r));
            k = Math.min(k, pattern.cyclesWithin(r, room, k));
        }
        if (k < 1) {
            return next;
        }
        for (int r = 0; r < n; r++) {
            long total = pattern.moved(r, k);
            if (total == 0) {
                continue;
            }
            // Moving all k cycles' items in one call assumes ordering within the jump does not
            // change what fits.
            int moved = Transfer.moveStacking(from[r], to[r], c.filter(r), (int) total);
            if (moved != total) {
                // The bulk headroom already guaranteed it fits
                throw new IllegalStateException("route jump moved " + moved + " of " + total);
            }
            site.moved += moved;
        }
        long x0 = c.store.storedWt();
        long capacity = c.store.capacityWt();
        long firstClamp = pattern.firstClamp(x0, gain, capacity, k);
        long x = firstClamp <= k
            ? capacity - 20000L * pattern.cycleTotal(k)
            : x0 + k * gain - 20000L * pattern.total(k);
        long ticks = k * 10;
        long drawn = 500 * ticks + 20000L * pattern.total(k);
        c.store.setStoredWt(x);
        site.ledger.energy(drawn + (x - x0), drawn, supply * ticks);

        c.budget = pattern.budget(k);
        c.cursor = pattern.cursor(k);
        // Marks the last jumped cycle's tick as already synced.
        c.synced = next + (k - 1) * 10 + 1;
        site.jumpedCycles += k;
        return next + k * 10;
    }

    private static long bulk(Buffer from, Buffer to, Predicate<String> filter) {
        return Transfer.moveStacking(from.scratch(), to.scratch(), filter, Integer.MAX_VALUE);
    }

    /**
     * The cycle-by-cycle pattern, walked until a budget and cursor state
     * repeats and from then on repeating with the period found. The state is
     * the budget (0 to 8) and the cursor, so it repeats within
     * {@code 9n + 1} cycles.
     */
    private static final class Pattern {

        final int routes;
        final long[][] prefix;
        final long[] totals;
        final int[] budgets;
        final int[] cursors;
        final int start;
        final int period;

        int biggestCycle;

        Pattern(Controller c) {
            routes = c.routes.size();
            // States are at most 9 budgets times routes cursors, plus the start and the repeating
            // index.
            int cap = 9 * routes + 2;
            prefix = new long[routes][cap];
            totals = new long[cap];
            budgets = new int[cap];
            cursors = new int[cap];

            int[] want = new int[routes];
            for (int r = 0; r < routes; r++) {
                want[r] = c.routes.get(r).perCycle();
            }
            Int2IntOpenHashMap seen = new Int2IntOpenHashMap();
            int b = c.budget;
            int u = c.cursor;
            budgets[0] = b;
            cursors[0] = u;
            // The key packs budget and cursor; it stays unique while there are fewer than 64
            // routes.
            seen.put(b * 64 + u, 0);
            for (int j = 1; ; j++) {
                // Budget refills by 4 each cycle, capped at 8.
                b = Math.min(8, b + 4);
                int cycle = 0;
                for (int r = 0; r < routes; r++) {
                    prefix[r][j] = prefix[r][j - 1];
                }
                for (int i = 0; i < routes && b > 0; i++) {
                    int r = (u + i) % routes;
                    int w = Math.min(b, want[r]);
                    prefix[r][j] += w;
                    b -= w;
                    cycle += w;
                }
                // The cursor rotates one route per cycle whether or not it moved anything.
                u = (u + 1) % routes;
                totals[j] = totals[j - 1] + cycle;
                budgets[j] = b;
                cursors[j] = u;
                biggestCycle = Math.max(biggestCycle, cycle);
                int state = b * 64 + u;
                if (seen.containsKey(state)) {
                    start = seen.get(state);
                    period = j - start;
                    break;
                }
                seen.put(state, j);
            }
        }

        /**
         * The walked index matching cycle {@code j}.
         */
        private int at(long j) {
            // Indices up to the first full repeat are read directly; later ones fold into the
            // period.
            if (j <= start + period) {
                return (int) j;
            }
            return (int) (start + (j - start) % period);
        }

        private long periods(long j) {
            return j <= start + period ? 0 : (j - start) / period;
        }

        /**
         * What a route has moved after {@code j} cycles.
         */
        long moved(int r, long j) {
            return prefix[r][at(j)] + periods(j) * (prefix[r][start + period] - prefix[r][start]);
        }

        /**
         * What every route has moved after {@code j} cycles.
         */
        long total(long j) {
            return totals[at(j)] + periods(j) * (totals[start + period] - totals[start]);
        }

        long cycleTotal(long j) {
            return total(j) - total(j - 1);
        }

        int budget(long j) {
            return budgets[at(j)];
        }

        int cursor(long j) {
            return cursors[at(j)];
        }

        /**
         * The most cycles, up to {@code limit}, route {@code r} can run within
         * {@code room} items.
         */
        long cyclesWithin(int r, long room, long limit) {
            long low = 0;
            long high = limit;
            while (low < high) {
                long mid = low + (high - low + 1) / 2;
                if (moved(r, mid) <= room) {
                    low = mid;
                } else {
                    high = mid - 1;
                }
            }
            return low;
        }

        /**
         * The first cycle in {@code 1..k} that clamps the store, or
         * {@code k + 1} if none does.
         */
        long firstClamp(long x0, long gain, long capacity, long k) {
            long low = 1;
            long high = k + 1;
            while (low < high) {
                long mid = (low + high) >>> 1;
                // Level before cycle mid's moves, assuming no earlier clamp; the first cycle where
                // it reaches capacity is the clamp.
                long pre = x0 + mid * gain - 20000L * total(mid - 1);
                if (pre >= capacity) {
                    high = mid;
                } else {
                    low = mid + 1;
                }
            }
            return low;
        }
    }
}
