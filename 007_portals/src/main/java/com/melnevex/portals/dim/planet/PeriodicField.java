package com.melnevex.portals.dim.planet;

/**
 * Fractal noise whose period is the tile itself.
 *
 * <p>A sum of {@link PeriodicNoise} octaves, each wrapping over the tile, so
 * the field is continuous across the seam. Each octave halves the wavelength
 * and scales the amplitude by the persistence; the sum is normalised by the
 * total amplitude.</p>
 *
 * <p>The octaves must not share a seed: octaves with one seed would repeat
 * the same pattern at every scale.</p>
 */
public final class PeriodicField {

    private final PeriodicNoise[] octaves;
    private final int[] cellsX;
    private final int[] cellsZ;
    private final double[] amplitude;
    private final double periodX;
    private final double periodZ;
    private final double norm;

    public PeriodicField(long seed, int periodX, int periodZ, double wavelength, int count, double persistence) {
        // Zero cells or a zero wavelength would make the lattice divide by zero or never wrap.
        if (periodX < 1 || periodZ < 1 || count < 1 || wavelength <= 0.0) {
            throw new IllegalArgumentException(
                    "a periodic field needs a positive tile, wavelength and octave count");
        }
        this.octaves = new PeriodicNoise[count];
        this.cellsX = new int[count];
        this.cellsZ = new int[count];
        this.amplitude = new double[count];
        this.periodX = periodX;
        this.periodZ = periodZ;

        double total = 0.0;
        double amp = 1.0;
        double length = wavelength;
        for (int i = 0; i < count; i++) {
            // The odd multiplier gives each octave a distinct seed; see the class note on why
            // seeds must differ.
            octaves[i] = new PeriodicNoise(seed + i * 7146057691288625177L);
            cellsX[i] = cells(periodX, length);
            cellsZ[i] = cells(periodZ, length);
            amplitude[i] = amp;
            total += amp;
            amp *= persistence;
            length /= 2;
        }
        this.norm = 1.0 / total;
    }

    /** Lattice cells across a period at the given wavelength, rounded and at least one. */
    static int cells(int period, double wavelength) {
        // Rounding to whole cells is what makes each octave tile exactly; the real wavelength
        // therefore drifts a little from the one asked for.
        return Math.max(1, (int) Math.round(period / wavelength));
    }

    /** The field at a point, wrapping over the tile. */
    public double at(double x, double z) {
        double sum = 0.0;
        for (int i = 0; i < octaves.length; i++) {
            // Scaling to cells per period makes u reach exactly cellsX at x = periodX, where the
            // lattice wraps.
            double u = x * cellsX[i] / periodX;
            double v = z * cellsZ[i] / periodZ;
            sum += amplitude[i] * octaves[i].sample(u, v, cellsX[i], cellsZ[i]);
        }
        // Dividing by the summed amplitudes keeps the result in the range of a single octave; with
        // two octaves at persistence 0.5 the total is 1.5.
        return sum * norm;
    }

    /**
     * The field as a volume — two horizontal axes and vertical {@code y}, which
     * does not wrap. {@code y} is read on the {@code x} wavelength.
     */
    public double at3(double x, double y, double z) {
        double sum = 0.0;
        for (int i = 0; i < octaves.length; i++) {
            double u = x * cellsX[i] / periodX;
            double w = z * cellsZ[i] / periodZ;
            // y is not wrapped, so sample3 leaves v unbounded.
            double v = y * cellsX[i] / periodX;
            sum += amplitude[i] * octaves[i].sample3(u, v, w, cellsX[i], cellsZ[i]);
        }
        return sum * norm;
    }
}
