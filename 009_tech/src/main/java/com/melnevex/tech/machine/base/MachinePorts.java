package com.melnevex.tech.machine.base;

import com.melnevex.core.machine.MachineFace;
import com.melnevex.core.machine.PortMode;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * One {@link PortMode} per machine {@link MachineFace machine face}. Faces are
 * relative to the machine's front. Defaults differ per machine via the
 * constructor, and {@link #cycle} walks every machine's modes the same way.
 */
public final class MachinePorts {

    private final PortMode[] modes = new PortMode[MachineFace.values().length];
    private final PortMode[] defaults;
    private final Runnable onChange;

    /**
     * @param defaults one mode per {@link MachineFace}, indexed by ordinal.
     */
    public MachinePorts(Runnable onChange, PortMode... defaults) {
        // The ordinal indexing in every method depends on this length check.
        if (defaults.length != modes.length) throw new IllegalArgumentException("need one mode per machine face");
        // Cloned so a caller's later edits to its array cannot change what load falls back to.
        this.defaults = defaults.clone();
        this.onChange = onChange;
        System.arraycopy(defaults, 0, modes, 0, modes.length);
    }

    public PortMode mode(MachineFace face) {
        return modes[face.ordinal()];
    }

    /** Machine-local lookup from world positions; front is the machine's facing. */
    public PortMode mode(Direction side, Direction front) {
        return mode(MachineFace.fromWorld(side, front));
    }

    public void set(MachineFace face, PortMode mode) {
        // Setting the same mode again skips onChange, so no save or sync is triggered for a no-op.
        if (modes[face.ordinal()] == mode) return;
        modes[face.ordinal()] = mode;
        onChange.run();
    }

    /** Steps the face to the next mode, wrapping around — same modes for every machine. */
    public void cycle(MachineFace face) {
        set(face, PortMode.values()[(mode(face).ordinal() + 1) % PortMode.values().length]);
    }

    /** A copy, in {@link MachineFace} ordinal order. */
    public PortMode[] snapshot() {
        return modes.clone();
    }

    public void save(ValueOutput out) {
        for (MachineFace face : MachineFace.values()) {
            out.putInt(key(face), modes[face.ordinal()].ordinal());
        }
    }

    public void load(ValueInput in) {
        for (MachineFace face : MachineFace.values()) {
            // A missing key falls back to this machine's constructor default, not to the first
            // PortMode.
            modes[face.ordinal()] = PortMode.fromId(in.getIntOr(key(face), defaults[face.ordinal()].ordinal()));
        }
    }

    /** Per-face save key, built from the face name. */
    private static String key(MachineFace face) {
        // The key comes from the enum name, so renaming a MachineFace constant orphans saved modes
        // for that face.
        return "port_" + face.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return Arrays.toString(modes);
    }
}
