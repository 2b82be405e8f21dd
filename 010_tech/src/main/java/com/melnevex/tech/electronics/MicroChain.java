package com.melnevex.tech.electronics;

import com.melnevex.tech.computer.bus.BusValues;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.volt.Closure;
import com.melnevex.tech.volt.Cost;
import com.melnevex.tech.volt.NativeFn;
import com.melnevex.tech.volt.Stdlib;
import com.melnevex.tech.volt.VList;
import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Values;
import com.melnevex.tech.volt.Vm;
import com.melnevex.tech.volt.Volt;
import com.melnevex.tech.volt.VoltException;
import com.melnevex.tech.volt.VoltRandom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * A chain of up to four microcontrollers: each stage's Volt program reads the
 * values handed on by the stage before it and writes its own outputs, which
 * the next stage reads in the same tick. A stage's mem map and outputs
 * survive between ticks until its program changes.
 */
public final class MicroChain {

    /** Stages in the chain. */
    public static final int SIZE = 4;
    /** Values each stage reads and writes. */
    public static final int VALUES = 4;
    /** Device calls a stage may make each tick. */
    public static final int DEVICE_CALLS = 4;

    /**
     * Two chips with the same source text count as the same program, so a swap keeps the stage's
     * memory and outputs.
     */
    public record Chip(String name, String source, int capacityBytes) {}

    /**
     * Holds what one slot keeps between ticks; source starts empty so the first chip always
     * compiles unless its source is empty too.
     */
    private static final class Stage {
        String source = "";
        @Nullable Closure code;
        @Nullable String compileError;
        final VMap mem = new VMap();
        final Object[] outputs = new Object[VALUES];
        String message = "";
        String fault = "";
    }

    private final Stage[] stages = new Stage[SIZE];
    private final VoltRandom random;
    /**
     * Built once and shared; each run copies it into a fresh map before adding its own builtins,
     * so no stage's names reach another.
     */
    private static final Map<String, Object> STDLIB = Stdlib.core();

    public MicroChain() {
        random = new VoltRandom(VoltRandom.seedOf("microcontroller"));
        for (int i = 0; i < SIZE; i++) stages[i] = new Stage();
    }

    /**
     * Every stage draws from this one generator in slot order, so restoring a saved state replays
     * the same draws.
     */
    public void seed(String key) { random.setState(VoltRandom.seedOf(key)); }

    public long randomState() { return random.state(); }

    public void restoreRandom(long state) { random.setState(state); }

    /** Instructions a chip may run each tick, by its capacity. */
    public static int budget(int capacityBytes) {
        // Tiers go by threshold: 1000 bytes gives 500 and 2048 gives 1000.
        return capacityBytes >= 4096 ? 2000 : capacityBytes >= 1024 ? 1000 : 500;
    }

    /**
     * Fresh stages have empty source, so the next tick compiles again and memory starts empty.
     */
    public void reset() {
        for (int i = 0; i < SIZE; i++) stages[i] = new Stage();
    }

    public String message(int chip) { return stages[chip].message; }

    public String fault(int chip) { return stages[chip].fault; }

    /**
     * One tick down the chain: each stage reads the values the previous
     * stage put out and writes its own. Returns the values leaving the
     * chain; {@code chips} is one slot per stage, null for an empty slot,
     * which passes its input through untouched.
     */
    public Object[] tick(List<@Nullable Chip> chips, Object[] inputs,
                         Supplier<List<Device>> devices) {
        // An empty slot keeps in unchanged, so the next filled stage reads what the last filled
        // stage wrote, or the chain inputs if none has run.
        Object[] in = inputs;
        for (int i = 0; i < SIZE; i++) {
            Chip chip = chips.get(i);
            Stage s = stages[i];
            if (chip == null) {
                continue;
            }
            // The returned array is the stage's own outputs, not a copy, so later ticks change
            // what the caller got.
            run(s, chip, in, devices);
            in = s.outputs;
        }
        return in;
    }

    private void run(Stage s, Chip chip, Object[] in,
                     Supplier<List<Device>> devices) {
        // Only a change of source recompiles; a failed compile is not retried until the source
        // changes.
        if (!chip.source().equals(s.source)) {
            s.source = chip.source();
            s.code = null;
            s.compileError = null;
            s.mem.clear(); // a new program starts with empty memory
            Arrays.fill(s.outputs, null);
            try { s.code = Volt.compile(chip.source(), chip.name()); }
            catch (VoltException e) { s.compileError = e.describe(); }
        }
        if (s.code == null) {
            s.fault = s.compileError == null ? "no program" : s.compileError;
            return;
        }
        // Held in an array so the lambdas can bump it; it is made fresh each run, so the limit
        // applies per stage per tick.
        int[] calls = {0}; // device calls this tick, at most DEVICE_CALLS
        Map<String, Object> builtins = new HashMap<>(STDLIB);
        builtins.put("mem", s.mem);
        builtins.put("input", new NativeFn("input", NativeFn.Kind.WORLD_READ, (vm, a) -> {
            int n = index(a);
            Object v = in[n];
            // An unset value reads as false rather than null.
            if (v == null) return false;
            vm.charge(Cost.value(v));
            return BusValues.out(v);
        }));
        builtins.put("output", new NativeFn("output", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
            int n = index(a);
            // A call with no value clears the slot to null.
            Object v = a.length > 1 ? a[1] : null;
            vm.charge(Cost.value(v));
            try {
                s.outputs[n] = BusValues.in(v);
                return null;
            } catch (DeviceException e) {
                throw new VoltException("output: " + e.getMessage(), 0);
            }
        }));
        builtins.put("print", new NativeFn("print", NativeFn.Kind.EFFECT, (vm, a) -> {
            StringBuilder line = new StringBuilder();
            for (Object o : a) {
                if (!line.isEmpty()) line.append(' ');
                line.append(Values.str(o));
            }
            // Only the last print in a run is kept, cut to 48 characters.
            s.message = line.length() > 48 ? line.substring(0, 48) : line.toString();
            return null;
        }));
        builtins.put("dev", devModule(devices, calls));
        Vm vm = new Vm(s.code, builtins, new HashMap<>());
        vm.random = random;
        vm.run(budget(chip.capacityBytes()));
        // Status is read before kill, so a cut-off run still reports why it stopped; memory and
        // outputs written before the cut stay.
        s.fault = switch (vm.status()) {
            case DONE -> "";
            case RUNNING -> "ran out of time (" + budget(chip.capacityBytes()) + " instructions a tick)";
            case SUSPENDED -> "a microcontroller cannot wait";
            case FAILED -> vm.failure() == null ? "failed" : vm.failure().describe();
        };
        if (vm.status() != Vm.Status.DONE) vm.kill("tick over");
    }

    /** Value number 1..VALUES -> array index. */
    private static int index(Object[] a) {
        // With no argument it means value 1; 2.5, 0 or 5 are refused.
        double n = a.length == 0 ? 1 : Values.num(a[0], "index");
        if (n < 1 || n > VALUES || n != Math.floor(n)) {
            throw new VoltException("values are numbered 1 to " + VALUES, 0);
        }
        return (int) n - 1;
    }

    /** The {@code dev} module: {@code dev.list()} and
     *  {@code dev.call(ref, operation, args...)}, at most
     *  {@link #DEVICE_CALLS} calls a tick; a device is found by its id,
     *  label or kind. */
    private static VMap devModule(Supplier<List<Device>> devices, int[] calls) {
        VMap dev = new VMap();
        dev.put("list", new NativeFn("dev.list", NativeFn.Kind.WORLD_READ, (vm, a) -> {
            VList out = new VList();
            for (Device d : devices.get()) {
                DeviceInfo info = d.info();
                out.add(new VMap()
                        .with("id", info.id())
                        .with("kind", info.kind())
                        .with("label", info.label()));
            }
            vm.charge(out.size());
            return out;
        }));
        dev.put("call", new NativeFn("dev.call", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
            // The count rises before the lookup, so failed calls still use up the allowance.
            if (++calls[0] > DEVICE_CALLS) {
                throw new VoltException("a microcontroller makes at most "
                        + DEVICE_CALLS + " device calls a tick", 0);
            }
            String ref = Values.text(a.length > 0 ? a[0] : null, "dev.call device");
            String op = Values.text(a.length > 1 ? a[1] : null, "dev.call operation");
            Device target = null;
            // The first device whose id, label or kind matches wins, so a kind matches whichever
            // such device the supplier lists first.
            for (Device d : devices.get()) {
                DeviceInfo info = d.info();
                if (info.id().equals(ref) || info.label().equals(ref)
                        || info.kind().equals(ref)) { target = d; break; }
            }
            if (target == null) {
                throw new VoltException("no device '" + ref + "' touches this frame", 0);
            }
            List<Object> args = new ArrayList<>();
            // Each argument is charged before it is converted, so a run that runs out of budget
            // partway through never sends the call.
            try {
                for (int i = 2; i < a.length; i++) {
                    vm.charge(Cost.value(a[i]));
                    args.add(BusValues.in(a[i]));
                }
                Object answer = target.call(op, args);
                vm.charge(Cost.value(answer));
                return BusValues.out(answer);
            } catch (DeviceException e) {
                throw new VoltException(e.getMessage(), 0);
            }
        }));
        return dev;
    }
}
