/*
 * Stores energy up to a fixed capacity given in millijoules, adding and taking power applied over
 * a number of ticks. Callers charge with receivePower, draw with consumePower, or net both with
 * settlePower; products and sums saturate at Long.MAX_VALUE, and stored energy is clamped to
 * capacity.
 */
package com.melnevex.tech.electricity;

// Energy is kept as milliwatt-ticks; 20 ticks make one millijoule per milliwatt
public final class EnergyBuffer {
    private final long capacityMillijoules;
    private long storedMilliwattTicks;
    public EnergyBuffer(long capacityMillijoules) { if (capacityMillijoules <= 0L) throw new IllegalArgumentException("capacity must be positive"); this.capacityMillijoules = capacityMillijoules; }
    public long storedMillijoules() { return storedMilliwattTicks / 20L; }
    public long capacityMillijoules() { return capacityMillijoules; }
    public boolean isFull() { return storedMilliwattTicks >= capacityMillijoules * 20L; }
    public boolean isEmpty() { return storedMilliwattTicks == 0L; }
    /**
     * Returns whole millijoules gained, so charges under 20 mW-ticks can report 0; e.g. 3 mW for 5
     * ticks from empty adds 15 mW-ticks and returns 0.
     */
    public long receivePower(long milliwatts, int ticks) {
        if (milliwatts <= 0L || ticks <= 0 || isFull()) return 0L;
        long before = storedMillijoules();
        storedMilliwattTicks = Math.min(capacityMillijoules * 20L, saturatedAdd(storedMilliwattTicks, saturatedMultiply(milliwatts, ticks)));
        return storedMillijoules() - before;
    }
    /**
     * All or nothing: if the request exceeds what is stored, nothing is taken and false is
     * returned.
     */
    public boolean consumePower(long milliwatts, int ticks) {
        if (milliwatts <= 0L || ticks <= 0) return true;
        long required = saturatedMultiply(milliwatts, ticks);
        if (required > storedMilliwattTicks) return false;
        storedMilliwattTicks -= required;
        return true;
    }
    public boolean settlePower(long generatedMilliwatts, long consumedMilliwatts, int ticks) {
        if (generatedMilliwatts >= consumedMilliwatts) { receivePower(generatedMilliwatts - consumedMilliwatts, ticks); return true; }
        return consumePower(consumedMilliwatts - generatedMilliwatts, ticks);
    }
    /**
     * Drops any sub-millijoule remainder; incomingRemainder reads that 0–19 part so setRemainders
     * can restore it.
     */
    public void setStoredMillijoules(long storedMillijoules) { storedMilliwattTicks = Math.clamp(storedMillijoules, 0L, capacityMillijoules) * 20L; }
    public int incomingRemainder() { return (int) (storedMilliwattTicks % 20L); }
    public int outgoingRemainder() { return 0; }
    public void setRemainders(int incoming, int outgoing) { storedMilliwattTicks = Math.clamp(storedMilliwattTicks + Math.clamp(incoming, 0, 19), 0L, capacityMillijoules * 20L); }
    private static long saturatedAdd(long a, long b) { return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b; }
    private static long saturatedMultiply(long a, long b) { return a != 0L && b > Long.MAX_VALUE / a ? Long.MAX_VALUE : a * b; }
}
