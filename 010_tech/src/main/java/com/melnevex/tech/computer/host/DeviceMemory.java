package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OfflineDevice;
import com.melnevex.tech.computer.bus.OpSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * What a kernel remembers of the devices it has met, so a device whose chunk is not loaded
 * still answers, as an offline stub.
 *
 * <p>At most {@link #MAX} records are kept; the earliest remembered are trimmed first. A record
 * is forgotten once its position is loaded and the device is no longer found.</p>
 */
public final class DeviceMemory {

    /** How many devices one set remembers at a time. */
    static final int MAX = 64;

    /** What is kept of a device: enough for its stub and for placing it. */
    record Seen(DeviceInfo info, List<OpSpec> ops, long pos) {}

    // insertion order: trimming drops the earliest remembered first
    private final LinkedHashMap<String, Seen> seen = new LinkedHashMap<>();
    /**
     * Keyed like seen; an entry is dropped whenever its record is dropped or its device answers
     * again, so a stub never outlives its record.
     */
    private final Map<String, OfflineDevice> stubs = new HashMap<>();

    /** Own and found devices, plus a stub for each remembered one whose position is not loaded. */
    public List<Device> live(ServerLevel level, List<Device> own,
                             List<DataNetwork.Found> found) {
        // Own devices come first and are never remembered or trimmed; they only block a found or
        // remembered device with the same id.
        List<Device> out = new ArrayList<>(own);
        Set<String> present = new HashSet<>();
        for (Device d : own) present.add(d.info().id());

        for (DataNetwork.Found f : found) {
            DeviceInfo info = f.device().info();
            // Set.add returns false for an id already present, so an own device wins over a found
            // one with that id, and the first route found wins among found ones.
            if (!present.add(info.id())) continue;       // reachable twice is seen once
            out.add(f.device());
            // Re-putting an existing key keeps its place in a LinkedHashMap, so a device seen
            // again is not moved to the end and can still be trimmed first.
            seen.put(info.id(), new Seen(info, List.copyOf(f.device().ops()), f.pos().asLong()));
            stubs.remove(info.id());                     // it answered, so the stub is stale
        }

        Iterator<Map.Entry<String, Seen>> it = seen.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Seen> e = it.next();
            if (present.contains(e.getKey())) continue;
            // Loaded but not found means the device is gone, so the record is dropped; unloaded
            // means it may still be there, so it answers as a stub.
            if (level.isLoaded(BlockPos.of(e.getValue().pos()))) {
                it.remove();
                stubs.remove(e.getKey());
            } else {
                out.add(stub(e.getKey(), e.getValue()));
            }
        }
        // Trimming comes after the stubs are added, so a record trimmed here may still appear once
        // in this result.
        trim();
        return out;
    }

    /** The same rule with nothing in reach: a headless kernel still answers for what it met. */
    public List<Device> headless(List<Device> own) {
        List<Device> out = new ArrayList<>(own);
        Set<String> present = new HashSet<>();
        for (Device d : own) present.add(d.info().id());
        // Unlike live, nothing is forgotten here, because with no reach there is no way to tell a
        // gone device from an unloaded one.
        for (Map.Entry<String, Seen> e : seen.entrySet()) {
            if (!present.contains(e.getKey())) out.add(stub(e.getKey(), e.getValue()));
        }
        return out;
    }

    // a stub is cached so a device keeps the same object across reads
    private OfflineDevice stub(String id, Seen s) {
        // The stub is built from the record at its first use; since live drops the stub whenever
        // the device answers, the next stub carries the fresh ops and info.
        return stubs.computeIfAbsent(id, k -> new OfflineDevice(s.info(), s.ops()));
    }

    /** Forget the oldest records once more were seen than this remembers. */
    private void trim() {
        while (seen.size() > MAX) {
            // The first key in insertion order is the earliest remembered.
            String eldest = seen.keySet().iterator().next();
            seen.remove(eldest);
            stubs.remove(eldest);
        }
    }

    public int size() { return seen.size(); }

    // ---- persistence -------------------------------------------------------

    public void save(ValueOutput out) {
        ValueOutput.ValueOutputList list = out.childrenList("Devices");
        for (Seen s : seen.values()) {
            ValueOutput d = list.addChild();
            d.putString("Id", s.info().id());
            d.putString("Kind", s.info().kind());
            d.putString("Label", s.info().label());
            d.putLong("Pos", s.pos());
            ValueOutput.ValueOutputList ops = d.childrenList("Ops");
            for (OpSpec op : s.ops()) {
                ValueOutput o = ops.addChild();
                o.putString("Name", op.name());
                o.putString("Doc", op.doc());
                // Args are joined with commas, so an argument containing a comma reads back as
                // several.
                o.putString("Args", String.join(",", op.args()));
            }
        }
    }

    public void load(ValueInput in) {
        seen.clear();
        stubs.clear();
        for (ValueInput d : in.childrenListOrEmpty("Devices")) {
            List<OpSpec> ops = new ArrayList<>();
            for (ValueInput o : d.childrenListOrEmpty("Ops")) {
                // An empty string reads back as no args, not as one empty arg; "a,b" reads back as
                // two.
                String args = o.getStringOr("Args", "");
                ops.add(new OpSpec(o.getStringOr("Name", ""),
                        args.isEmpty() ? List.of() : List.of(args.split(",")),
                        o.getStringOr("Doc", "")));
            }
            DeviceInfo info = new DeviceInfo(d.getStringOr("Id", ""),
                    d.getStringOr("Kind", ""), d.getStringOr("Label", ""));
            // A record with no id cannot be keyed and is skipped.
            if (info.id().isEmpty()) continue;
            seen.put(info.id(), new Seen(info, List.copyOf(ops), d.getLongOr("Pos", 0L)));
        }
        // A save written with a larger MAX is cut back to the newest MAX records.
        trim();
    }
}
