package com.melnevex.tech.machine.base;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import net.minecraft.world.inventory.ContainerData;

/**
 * The synced tracker container a screen reads its values from. Every value
 * is an int on the wire; {@link #clamped} squeezes a long into the short range.
 */
public final class MachineData implements ContainerData {

    private final List<IntSupplier> fields = new ArrayList<>();

    /**
     * Index order is registration order; the screen must read fields in the same order they were
     * added.
     */
    public MachineData add(IntSupplier field) {
        fields.add(field);
        return this;
    }

    public MachineData flag(BooleanSupplier field) {
        return add(() -> field.getAsBoolean() ? 1 : 0);
    }

    public MachineData clamped(LongSupplier field) {
        // Values past the signed 16-bit range pin to its ends, so 40000 syncs as 32767 and -50000
        // as -32768.
        return add(() -> Math.clamp(field.getAsLong(), -32768, 32767));
    }

    @Override
    public int get(int index) {
        // An index outside the registered fields reads as 0 rather than throwing, so a screen
        // expecting more slots than the machine registered sees zeros.
        return index >= 0 && index < fields.size() ? fields.get(index).getAsInt() : 0;
    }

    @Override
    public void set(int index, int value) {
        // values come only from the suppliers; writes are ignored
    }

    @Override
    public int getCount() {
        return fields.size();
    }
}
