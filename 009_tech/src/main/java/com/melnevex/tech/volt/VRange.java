package com.melnevex.tech.volt;

/** The value of {@code range(start, end, step)}: an immutable lazy numeric sequence. Stored
 *  numerically so e.g. {@code range(1, 1000000)} costs nothing until a loop walks it. */
public record VRange(double start, double end, double step) {

    public int size() {
        if (step == 0) return 0;
        // The size rounds up, so range(0, 10, 3) has ceil(10/3) = 4 items: 0, 3, 6, 9.
        double n = Math.ceil((end - start) / step);
        // A range whose step points away from its end has size 0; huge counts are capped at
        // Integer.MAX_VALUE.
        return n <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, n);
    }

    public double get(int i) { return start + step * i; }

    @Override
    public String toString() {
        return "range(" + Values.str(start) + ", " + Values.str(end)
                + (step == 1 ? "" : ", " + Values.str(step)) + ")";
    }
}
