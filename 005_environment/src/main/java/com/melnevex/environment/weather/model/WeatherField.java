package com.melnevex.environment.weather.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The server's weather field over one level: the climate grid with its slowly relaxing moisture,
 * instability and cloud, the pressure systems of the seed, and the cells that the grid triggers.
 * It steps on its own beat of {@link #STEP} ticks, and freezes into a {@link Snapshot} for saving.
 */
public final class WeatherField {

    /** Ticks the clock moves on each step. */
    public static final int STEP = 20;
    /** Pressure tendency look-back, in ticks. */
    public static final long TENDENCY_TICKS = 3000L;
    /** Steps run one by one on a catch-up; any older gap is jumped over. */
    public static final int MAX_CATCH_UP_STEPS = 3600;

    /** Relaxation per step of moisture, instability and cloud toward their set points. */
    private static final double MOISTURE_RATE = 1.0 / 600.0;
    private static final double INSTABILITY_RATE = 1.0 / 60.0;
    private static final double CLOUD_RATE = 1.0 / 30.0;
    /** Chance scale per step and texel of a convective cell, and of a steady band. */
    private static final double CONVECTIVE_RATE = 0.02;
    private static final double BAND_RATE = 0.0004;
    /** The start of a new field: a warm start as if this many steps had already gone by. */
    private static final int SPIN_UP_STEPS = 500;

    /** Saved form of the field: every value it cannot rebuild from the seed. */
    public record Snapshot(long clock, double drift, long steps, int nextId, float[] moisture,
            float[] instability, float[] cloud, List<CellData> cells, List<WeatherState.Hold> holds) {
    }

    private final long seed;
    private final ClimateGrid grid;
    private final Systems systems;
    private final WeatherState state;
    private final float[] moisture;
    private final float[] instability;
    private final float[] cloud;
    private final int maxCells;
    private long steps;
    private int nextId = 1;
    private long systemsVersion;
    private double frequency = 1.0;
    private final double[] steering = new double[2];

    private WeatherField(long seed, ClimateSource source) {
        this.seed = seed;
        this.grid = new ClimateGrid(source);
        Winds winds = Winds.of(seed, source.width(), source.depth(), source.belts());
        this.state = new WeatherState(winds);
        this.systems = new Systems(seed, winds, warmth(grid));
        int n = grid.nx() * grid.nz();
        this.moisture = new float[n];
        this.instability = new float[n];
        this.cloud = new float[n];
        // About four cells for every 512 by 512 blocks, within sane bounds.
        double area = (double) source.width() * source.depth();
        // A 2048 by 2048 level is 16 units of 512 squared, so 64 cells; small levels still get 8,
        // large ones stop at 96.
        this.maxCells = (int) Math.clamp(area / (512.0 * 512.0) * 4.0, 8, 96);
    }

    /** Mean warmth of the level, 0 for frozen to 1 for tropical, from the air temperatures. */
    private static double warmth(ClimateGrid grid) {
        double sum = 0;
        for (float c : grid.airC) {
            sum += Periodic.unit(c / 25.0);
        }
        // An empty grid falls back to middling warmth, 0.5.
        return grid.airC.length == 0 ? 0.5 : sum / grid.airC.length;
    }

    /** A new field: set points reached, systems in place and a warm start of cells. */
    public static WeatherField create(long seed, ClimateSource source, LocalHours hours, double frequency) {
        WeatherField field = new WeatherField(seed, source);
        // A negative frequency counts as 0: no new cells are rolled.
        field.frequency = Math.max(0, frequency);
        field.state.clock = 300L;
        for (int k = 0; k < field.moisture.length; k++) {
            // The cloud target reads this texel's moisture and instability, so those two are set
            // first.
            field.moisture[k] = (float) field.grid.moistureTarget(k);
            field.instability[k] = (float) field.grid.instabilityTarget(k, field.hour(hours, k));
            field.cloud[k] = (float) field.cloudTarget(k);
        }
        // Forced, so the systems are set even if their version matches the initial zero.
        field.updateSystems(true);
        // A stream index apart from the per-step ones, so the warm start does not repeat a step's
        // rolls.
        field.trigger(new Seeded.Stream(Seeded.hash(seed, 399)), SPIN_UP_STEPS);
        field.state.reindex(32.0);
        return field;
    }

    /** A field rebuilt from its snapshot; arrays of another grid size fall back to the set points. */
    public static WeatherField restore(long seed, ClimateSource source, Snapshot snapshot, LocalHours hours) {
        // Speed and frequency are not saved; they keep their defaults until rules() runs from the
        // next step or catch-up.
        WeatherField field = new WeatherField(seed, source);
        field.state.clock = snapshot.clock();
        field.state.drift = snapshot.drift();
        field.steps = snapshot.steps();
        field.nextId = snapshot.nextId();
        for (int k = 0; k < field.moisture.length; k++) {
            // Moisture and instability come before cloud, whose fallback target reads them.
            field.moisture[k] = at(snapshot.moisture(), k, field.moisture.length, field.grid.moistureTarget(k));
            field.instability[k] = at(snapshot.instability(), k, field.moisture.length,
                    field.grid.instabilityTarget(k, field.hour(hours, k)));
            field.cloud[k] = at(snapshot.cloud(), k, field.moisture.length, field.cloudTarget(k));
        }
        for (CellData data : snapshot.cells()) {
            // nextId is restored as well, so new cells never reuse a saved cell's id.
            field.state.cells.add(data.toCell());
        }
        field.state.holds.addAll(snapshot.holds());
        // No trigger here: after a restore the cells come from the snapshot alone.
        field.updateSystems(true);
        field.state.reindex(32.0);
        return field;
    }

    private static float at(float[] saved, int k, int n, double fallback) {
        // The length must match exactly; an array of another size is dropped whole, never partly
        // used.
        return saved != null && saved.length == n ? saved[k] : (float) fallback;
    }

    public WeatherState state() {
        return state;
    }

    /** Sets the speed and frequency rules. */
    public void rules(double speed, double frequency) {
        this.frequency = Math.max(0, frequency);
        state.speed = (float) speed;
        // Frontal rain follows the frequency, capped so fronts never rain beyond twice their strength.
        state.frontal = (float) Math.min(2.0, this.frequency);
    }

    /** Stops or restarts the field's clock. */
    public void freeze(boolean frozen) {
        state.frozen = frozen;
    }

    /** One step of {@link #STEP} ticks: climate, systems, cell motion and life, new cells. */
    public void step(double speed, double frequency, LocalHours hours) {
        // Rules apply even while frozen, so a change is in place when the clock restarts.
        rules(speed, frequency);
        if (state.frozen) {
            return;
        }
        advance(STEP);
        steps++;
        updateSystems(false);
        moveCells(STEP);
        relax(hours);
        // Seeded by the saved step count, so a restored field rolls the same cells at the same
        // step.
        trigger(new Seeded.Stream(Seeded.hash(seed, 400, steps)), 1);
        state.pruneHolds();
        state.reindex(32.0);
    }

    /** Runs the field forward over a gap of ticks that passed while it was unloaded. */
    public void catchUp(long gap, double speed, double frequency, LocalHours hours) {
        rules(speed, frequency);
        if (state.frozen || gap <= 0) {
            return;
        }
        // Ticks short of a full step are dropped: a gap of 50 runs 2 steps and loses 10 ticks.
        long n = gap / STEP;
        if (n > MAX_CATCH_UP_STEPS) {
            // The far past is jumped: clock, drift and ages move, and what died meanwhile is gone.
            long jump = (n - MAX_CATCH_UP_STEPS) * STEP;
            // A gap of 100,000 ticks is 5000 steps: 1400 are jumped, 28,000 ticks, and the last
            // 3600 are stepped.
            advance(jump);
            steps += n - MAX_CATCH_UP_STEPS;
            // The jump moves and ages cells and drops the dead, but rolls no new cells and does
            // not relax the grid.
            moveCells(jump);
            n = MAX_CATCH_UP_STEPS;
        }
        for (long i = 0; i < n; i++) {
            step(speed, frequency, hours);
        }
    }

    private void advance(long ticks) {
        state.clock += ticks;
        state.drift += ticks * (double) state.speed;
    }

    /** Change in system pressure at a point over the last {@link #TENDENCY_TICKS}; zero while frozen. */
    public double tendency(double x, double z) {
        if (state.frozen) {
            return 0.0;
        }
        // The look-back rewinds drift at the current speed, as if the speed had held the whole
        // time.
        double now = state.systemPressure(state.systems, x, z, state.clock, state.drift);
        long back = state.clock - TENDENCY_TICKS;
        double before = state.systemPressure(systems.at(back), x, z, back,
                state.drift - TENDENCY_TICKS * (double) state.speed);
        return now - before;
    }

    /** Removes every cell within a radius of a point, or all of them for a radius of 0 or less. */
    public int dissolve(double x, double z, double radius) {
        int gone = 0;
        Iterator<Cell> it = state.cells.iterator();
        while (it.hasNext()) {
            Cell cell = it.next();
            // A radius of 0 or less clears every cell.
            if (radius <= 0 || Periodic.distance(x, z, cell.x, cell.z, state.width, state.depth) <= radius) {
                it.remove();
                gone++;
            }
        }
        state.reindex(32.0);
        return gone;
    }

    /** Holds new weather off a radius of a point (everywhere for 0 or less) for some ticks. */
    public void hold(double x, double z, double radius, long ticks) {
        // The end is on the field clock, which stands still while frozen, so frozen time does not
        // use up a hold.
        state.holds.add(new WeatherState.Hold(x, z, Math.max(0, radius), state.clock + ticks));
    }

    /**
     * Adds a cell. A NaN intensity lets the kind choose its own peak, and ticks of 0 or less its own
     * life. A forced cell is born mature, so it shows at once and lasts the given ticks from now.
     */
    public Cell spawn(CellKind kind, double x, double z, double intensity, int ticks, boolean forced) {
        // Seeded by the id that make() is about to take, so a spawn is repeatable for a given id.
        Seeded.Stream rand = new Seeded.Stream(Seeded.hash(seed, 500, nextId));
        Cell cell = make(kind, x, z, rand);
        if (!Double.isNaN(intensity)) {
            cell.peak = (float) Math.clamp(intensity, 0.0, 1.0);
            cell.peakBorn = cell.peak;
        }
        if (forced) {
            // Without given ticks, 70% of the kind's natural life remains.
            int left = ticks > 0 ? ticks : (int) Math.round(cell.life * 0.7);
            // Born at 30% of its life: past the rise of the ramp and into the mature phase.
            cell.age = (int) Math.round(left * 3.0 / 7.0);
            // Left 7000 gives an age of 3000 and a life of 10,000: born at 30% of its life.
            cell.life = cell.age + left;
            cell.forced = true;
        } else if (ticks > 0) {
            cell.life = ticks;
        }
        state.cells.add(cell);
        state.reindex(32.0);
        return cell;
    }

    /** Freezes everything the seed cannot rebuild. */
    public Snapshot snapshot() {
        List<CellData> cells = new ArrayList<>(state.cells.size());
        for (Cell cell : state.cells) {
            cells.add(CellData.of(cell));
        }
        // Arrays are cloned and the holds copied, so later steps do not change the snapshot.
        return new Snapshot(state.clock, state.drift, steps, nextId, moisture.clone(), instability.clone(),
                cloud.clone(), cells, List.copyOf(state.holds));
    }

    // Internals -------------------------------------------------------------------------------------

    private double hour(LocalHours hours, int k) {
        // The local hour depends only on the column's centre x and the clock.
        return hours.hour(grid.centerX(k % grid.nx()), state.clock);
    }

    private double cloudTarget(int k) {
        return Periodic.unit(1.2 * moisture[k] + 0.5 * instability[k] - 0.6);
    }

    private void updateSystems(boolean force) {
        long version = systems.version(state.clock);
        // Systems are replaced only on a new version; in between the state keeps the same systems.
        if (force || version != systemsVersion) {
            state.setSystems(systems.at(state.clock));
            systemsVersion = version;
        }
    }

    /** Cells ride the steering wind; those past their life are dropped. */
    private void moveCells(long ticks) {
        Iterator<Cell> it = state.cells.iterator();
        while (it.hasNext()) {
            Cell cell = it.next();
            state.winds.steering(cell.z, state.clock, steering);
            cell.vx = (float) steering[0];
            cell.vz = (float) steering[1];
            cell.x = Periodic.wrap(cell.x + cell.vx * (double) state.speed * ticks, state.width);
            cell.z = Periodic.wrap(cell.z + cell.vz * (double) state.speed * ticks, state.depth);
            // Capped, so a long jump cannot overflow the age to a negative value.
            cell.age = (int) Math.min(Integer.MAX_VALUE, cell.age + ticks);
            if (cell.dead()) {
                it.remove();
            }
        }
    }

    /** Moisture, instability and cloud move toward their set points; rain draws moisture down. */
    private void relax(LocalHours hours) {
        for (int k = 0; k < moisture.length; k++) {
            // At 1/600 per step, a gap of 0.3 closes by 0.0005 in one step.
            moisture[k] += (float) ((grid.moistureTarget(k) - moisture[k]) * MOISTURE_RATE);
            instability[k] += (float) ((grid.instabilityTarget(k, hour(hours, k)) - instability[k]) * INSTABILITY_RATE);
            cloud[k] += (float) ((cloudTarget(k) - cloud[k]) * CLOUD_RATE);
        }
        for (Cell cell : state.cells) {
            int k = grid.texelAt(cell.x, cell.z);
            // Each cell draws intensity times 0.0005 from its texel per step, never below 0.
            moisture[k] = (float) Math.max(0.0, moisture[k] - cell.intensity() * 0.0005);
        }
    }

    /**
     * Rolls new cells over the grid. Moist, unstable texels trigger showers and storms, moist stable
     * ones steady bands; cold texels snow. {@code rounds} above 1 is the warm start: the chance is
     * scaled up, the texels are visited in a shuffled order and the cells get ages spread over their lives.
     */
    private void trigger(Seeded.Stream rand, int rounds) {
        int[] order = new int[grid.nx() * grid.nz()];
        for (int t = 0; t < order.length; t++) {
            // An inside-out shuffle. With one round s = t, the order stays in sequence and no
            // number is drawn, so the stream's order is unchanged.
            int s = rounds > 1 ? (int) Math.min(t, rand.next() * (t + 1)) : t;
            order[t] = order[s];
            order[s] = t;
        }
        for (int j = 0; j < grid.nz(); j++) {
            for (int i = 0; i < grid.nx(); i++) {
                // The cap stops the roll mid-grid; texels later in the order get no chance this
                // step.
                if (state.cells.size() >= maxCells) {
                    return;
                }
                int k = order[j * grid.nx() + i];
                // The cell lands at a random point within its texel.
                double x = grid.centerX(k % grid.nx()) + (rand.next() - 0.5) * grid.cellX;
                double z = grid.centerZ(k / grid.nx()) + (rand.next() - 0.5) * grid.cellZ;
                // Drawn for every texel visited, spawn or not, so each texel's draws stay in fixed
                // order.
                double roll = rand.next();
                double m = moisture[k];
                double conv = frequency * state.winds.convection(z)
                        * Math.max(0, m - 0.4) * Math.max(0, instability[k] - 0.2) * CONVECTIVE_RATE * rounds;
                double band = frequency * Math.max(0, m - 0.6) * BAND_RATE * rounds;
                // Below conv a cell is convective, between conv and conv + band a band: with conv
                // 0.01 and band 0.002, a roll of 0.005 is convective and 0.011 a band.
                if (roll >= conv + band || state.held(x, z)) {
                    continue;
                }
                // A cold texel snows whichever way the roll went.
                boolean cold = grid.airC[k] < 0;
                CellKind kind;
                if (roll >= conv) {
                    kind = cold ? CellKind.SNOW_BAND : CellKind.RAIN_BAND;
                } else if (cold) {
                    kind = CellKind.SNOW_BAND;
                } else if (instability[k] > 0.6) {
                    kind = CellKind.THUNDERSTORM;
                } else if (instability[k] > 0.45 && m > 0.6) {
                    kind = CellKind.SQUALL;
                } else {
                    kind = CellKind.SHOWER;
                }
                Cell cell = make(kind, x, z, rand);
                if (rounds > 1) {
                    // Warm-start cells are spread from newborn to 80% of their lives.
                    cell.age = (int) (cell.life * rand.range(0.0, 0.8));
                }
                state.cells.add(cell);
                // Uses m read before the roll; never below 0.
                moisture[k] = (float) Math.max(0.0, m - 0.1 * cell.peak);
            }
        }
    }

    /** A new cell of a kind at a point, with the kind's own shape, strength and life. */
    private Cell make(CellKind kind, double x, double z, Seeded.Stream rand) {
        // Post-increment: the cell takes the current id and the next one is reserved.
        int id = nextId++;
        Cell cell = new Cell(id, kind, (int) Seeded.hash(seed, 501, id));
        cell.x = Periodic.wrap(x, state.width);
        cell.z = Periodic.wrap(z, state.depth);
        state.winds.steering(cell.z, state.clock, steering);
        cell.vx = (float) steering[0];
        cell.vz = (float) steering[1];
        // The steering wind's heading; squalls and bands are laid at right angles to it.
        float along = (float) Math.atan2(steering[1], steering[0]);
        switch (kind) {
            case THUNDERSTORM -> shape(cell, rand, 40, 70, 1.0, 1.5, 0.8, 1.0, 0.6, 0.95, 0.4, 0.7, 6000, 12000);
            case SHOWER -> shape(cell, rand, 20, 45, 1.0, 1.4, 0.4, 0.8, 0.0, 0.2, 0.1, 0.3, 2400, 6000);
            case SQUALL -> shape(cell, rand, 25, 50, 2.0, 3.5, 0.6, 0.9, 0.2, 0.6, 0.6, 0.9, 3000, 7000);
            case SNOW_BAND -> shape(cell, rand, 80, 160, 2.0, 4.0, 0.4, 0.8, 0.0, 0.0, 0.3, 0.8, 12000, 24000);
            case RAIN_BAND -> shape(cell, rand, 80, 160, 2.0, 4.0, 0.35, 0.7, 0.0, 0.0, 0.1, 0.4, 12000, 24000);
        }
        // Bands and squall lines lie across the wind; round cells take any angle.
        cell.angle = kind.convective() && kind != CellKind.SQUALL
                ? (float) rand.range(0, Math.PI * 2)
                : along + (float) (Math.PI / 2);
        return cell;
    }

    /**
     * Each pair is a range: radius, aspect, peak, thunder, wind, life. The draws come in this
     * order from the stream, so reordering them changes every cell from the same seed.
     */
    private static void shape(Cell cell, Seeded.Stream rand, double r0, double r1, double a0, double a1,
            double p0, double p1, double t0, double t1, double w0, double w1, int l0, int l1) {
        cell.radius = (float) rand.range(r0, r1);
        cell.aspect = (float) rand.range(a0, a1);
        cell.peak = (float) rand.range(p0, p1);
        cell.peakBorn = cell.peak;
        cell.thunder = (float) rand.range(t0, t1);
        cell.wind = (float) rand.range(w0, w1);
        // Truncated, so the life falls in [l0, l1).
        cell.life = (int) rand.range(l0, l1);
    }
}
