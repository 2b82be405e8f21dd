package com.melnevex.tech.electronics;

import com.melnevex.tech.computer.bus.BusValues;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.volt.Closure;
import com.melnevex.tech.volt.NativeFn;
import com.melnevex.tech.volt.Stdlib;
import com.melnevex.tech.volt.VList;
import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Values;
import com.melnevex.tech.volt.Vm;
import com.melnevex.tech.volt.Volt;
import com.melnevex.tech.volt.VoltException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Up to {@value #SIZE} microcontrollers wired in series.
 *
 * <p>Each tick every occupied socket runs its program once, reading the outputs of the stage before it as its
 * inputs. A stage recompiles only when its chip's source changes; its {@code mem} table and last outputs are
 * kept between ticks until then.
 */
public final class MicroChain {
    /** Number of chip sockets in the chain. */
    public static final int SIZE = 4;

    /** Number of input and output values each stage has. */
    public static final int VALUES = 4;

    /** Device calls each stage may make per tick. */
    public static final int DEVICE_CALLS = 4;

    /**
     * A chip sitting in a socket.
     *
     * @param name          the module name the source is compiled under.
     * @param source        the program's source.
     * @param capacityBytes the chip's capacity; it sets the instruction budget.
     */
    public record Chip(
            String name,
            String source,
            int capacityBytes) {
    }

    /**
     * One socket's state, kept between ticks.
     */
    private static final class Stage {
        /** What {@link #code} was compiled from — a changed source resets the stage. */
        String source = "";
        /** The compiled program; if compilation failed, {@link #compileError} is set instead. */
        @Nullable Closure code;
        /**
         * The compile failure's description, shown as the stage's fault for as long as the source
         * stays unchanged.
         */
        @Nullable String compileError;
        /** The program's {@code mem} table, persisting across ticks. */
        final VMap mem = new VMap();
        /** The values written by {@code output} — cleared when the chip changes. */
        final Object[] outputs = new Object[SIZE];
        /** The last line printed, cut to 48 characters. */
        String message = "";
        /** Why the stage failed last tick, "" if it ran fine. */
        String fault = "";
    }

    private final Stage[] stages = new Stage[SIZE];

    /** The standard library every stage starts from. */
    private static final Map<String, Object> STDLIB = Stdlib.core();

    public MicroChain() {
        for (int i = 0; i < SIZE; i++) {
            stages[i] = new Stage();
        }
    }

    /**
     * Instructions a chip may run per tick — bigger chips get a larger budget.
     */
    public static int budget(int capacity) {
        // Example: a 2048-byte chip gets 1,000 instructions, a 4096-byte chip 2,000, and anything
        // under 1024 bytes 500.
        return capacity >= 4096 ? 2_000 : capacity >= 1024 ? 1_000 : 500;
    }

    /** Forgets every stage's program, memory, outputs and messages. */
    public void reset() {
        for (int i = 0; i < SIZE; i++) {
            // Fresh Stage objects mean the next tick sees an empty source and recompiles every
            // occupied socket.
            stages[i] = new Stage();
        }
    }

    /** The last line the stage printed. */
    public String message(int chip) {
        // The chip index is not checked; it must be 0 to SIZE - 1 or the array access throws.
        return stages[chip].message;
    }

    /** "" if the stage ran fine, otherwise why it failed. */
    public String fault(int chip) {
        return stages[chip].fault;
    }

    /**
     * One tick of the chain. Each occupied socket runs once with the outputs of the previous occupied socket as
     * its inputs; a {@code null} socket is skipped and passes its inputs along.
     *
     * @param chips   the sockets, in series.
     * @param inputs  the values driving the first stage.
     * @param devices the devices the chain can reach.
     * @return the last occupied stage's outputs, or {@code inputs} if every socket is empty.
     */
    public Object[] tick(List<@Nullable Chip> chips, Object[] inputs, Supplier<List<Device>> devices) {
        Object[] in = inputs;
        for (int i = 0; i < SIZE; i++) {
            // The list must hold at least SIZE entries, since get is called for every socket.
            Chip chip = chips.get(i);
            Stage s = stages[i];
            if (chip != null) {
                // A stage that faults still leaves its outputs array in place, so the next stage
                // reads the last values it managed to write.
                run(s, chip, in, devices);
                in = s.outputs;
            }

        }

        return in;
    }

    /** Recompiles the stage if its source changed, then runs the program once within its budget. */
    private void run(Stage s, Chip chip, Object[] in, Supplier<List<Device>> devices) {
        // Any change in the text, even whitespace, wipes mem and outputs along with recompiling.
        if (!chip.source().equals(s.source)) {
            s.source = chip.source();
            s.code = null;
            s.compileError = null;
            s.mem.clear();
            // Cleared before compiling, so a failed compile leaves the stage passing only nulls
            // downstream.
            Arrays.fill(s.outputs, null);
            try {
                s.code = Volt.compile(chip.source(), chip.name());
            } catch (VoltException e) {
                s.compileError = e.describe();
            }
        }

        // This is reached every tick while compilation keeps failing, because the source check
        // above only recompiles when the text changes.
        if (s.code == null) {
            s.fault = s.compileError == null ? "no program" : s.compileError;
            return;
        }

        // A one-element array so the dev.call lambda can count calls; it is created fresh each
        // run, so the limit applies per tick.
        int[] calls = {0};
        // A fresh copy per run, so the entries added below never leak into STDLIB or into another
        // stage.
        Map<String, Object> builtins = new HashMap<>(STDLIB);
        builtins.put("mem", s.mem);
        builtins.put("input", new NativeFn("input", (machine, params) -> {
            int n = index(params);
            Object v = in[n];
            // An empty input slot reads as false rather than null.
            return v == null ? Boolean.FALSE : BusValues.out(v);
        }));

        builtins.put("output", new NativeFn("output", (machine, params) -> {
            int n = index(params);
            try {
                // A missing second argument stores null, clearing that output slot.
                s.outputs[n] = BusValues.in(params.length > 1 ? params[1] : null);
            } catch (DeviceException e) {
                // Position 0 is passed because native errors have no source position.
                throw new VoltException("output: " + e.getMessage(), 0);
            }

            return null;
        }));

        builtins.put("print", new NativeFn("print", (machine, params) -> {
            StringBuilder line = new StringBuilder();
            for (Object o : params) {
                if (!line.isEmpty()) {
                    line.append(' ');
                }

                line.append(Values.str(o));
            }

            // Only the last print call in a tick survives, since each call overwrites the message.
            s.message = line.length() > 48 ? line.substring(0, 48) : line.toString();
            return null;
        }));

        builtins.put("dev", devModule(devices, calls));

        Vm vm = new Vm(s.code, builtins, new HashMap<>());
        vm.run(budget(chip.capacityBytes()));
        // If the program ran out of time or tried to wait, it is killed and resumes nothing next
        // tick; only mem carries its state forward.
        s.fault = switch (vm.status()) {
            case DONE -> "";
            case RUNNING -> "ran out of time (" + budget(chip.capacityBytes()) + " instructions a tick)";
            case SUSPENDED -> "a microcontroller cannot wait";
            case FAILED -> vm.failure() == null ? "failed" : vm.failure().describe();
        };

        if (vm.status() != Vm.Status.DONE) {
            vm.kill("tick over");
        }
    }

    /** Turns a value number counted from 1 (default 1) into an array index, rejecting anything out of range. */
    private static int index(Object[] args) {
        double n = args.length == 0 ? 1 : Values.num(args[0], "index");
        // Rejects fractions, NaN and values outside 1 to SIZE, so the cast below always yields 0
        // to SIZE - 1.
        if (n < 1 || n > SIZE || n != Math.floor(n)) {
            throw new VoltException("values are numbered 1 to " + SIZE, 0);
        }

        // Example: value number 3 becomes index 2.
        return (int) n - 1;
    }

    /**
     * Builds the {@code dev} module: {@code list} describes the reachable devices, {@code call} invokes an
     * operation on one found by id, label or kind, at most {@value #DEVICE_CALLS} times a tick.
     */
    private static VMap devModule(Supplier<List<Device>> devices, int[] calls) {
        VMap dev = new VMap();
        dev.put("list", new NativeFn("dev.list", (vm, params) -> {
            VList out = new VList();
            for (Device d : devices.get()) {
                DeviceInfo info = d.info();
                out.add(new VMap()
                        .with("id", info.id())
                        .with("kind", info.kind())
                        .with("label", info.label()));
            }
            return out;
        }));
        dev.put("call", new NativeFn("dev.call", (vm, params) -> {
            // The count goes up before any checks, so failed or rejected calls still use up the
            // allowance.
            if (++calls[0] > DEVICE_CALLS) {
                throw new VoltException("a microcontroller makes at most " + DEVICE_CALLS + " device calls a tick", 0);
            }

            String ref = Values.text(params.length > 0 ? params[0] : null, "dev.call device");
            String op = Values.text(params.length > 1 ? params[1] : null, "dev.call operation");
            Device target = null;
            // The first device that matches by id, label or kind wins, in the order the supplier
            // returns them.
            for (Device d : devices.get()) {
                DeviceInfo info = d.info();
                if (info.id().equals(ref) || info.label().equals(ref) || info.kind().equals(ref)) {
                    target = d;
                    break;
                }
            }

            if (target == null) {
                throw new VoltException("no device '" + ref + "' touches this frame", 0);
            }

            List<Object> args = new ArrayList<>();
            try {
                for (int i = 2; i < params.length; i++) {
                    // Arguments are converted inside the try so that a bad argument raises the
                    // same script error as a failing call.
                    args.add(BusValues.in(params[i]));
                }

                return BusValues.out(target.call(op, args));
            } catch (DeviceException e) {
                throw new VoltException(e.getMessage(), 0);
            }
        }));
        return dev;
    }
}
