/*
 * Measures what the world renderer holds and how the heap changes around it. of() walks the
 * section grid to count mesh states, then reads the dispatcher's staging buffer and per-layer uber
 * buffers through the reflective helpers get() and call(), which record every failure in a shared
 * notes list that ends up as the census note. vramUsedBytes() asks the GL driver directly.
 * histogram() snapshots the heap through the DiagnosticCommand MBean; a scenario takes one
 * snapshot before and one after, then hands both to drawingDelta() or topGrowth(), which use
 * drawing() to pick out rendering classes.
 */
package com.melnevex.core.client.dev.probe.scenario;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;

/**
 * Measurement of what the world renderer holds. Engine-private storage (the
 * dispatcher's staging buffer, the uber buffers) is read by reflection; when
 * something cannot be read, the reason is recorded in the census note instead
 * of a number.
 *
 * <p>Host memory comes from the class histogram of the live heap.
 */
public final class RenderMemory {

    private RenderMemory() {
    }

    /** Section counts of the loaded world and the renderer's staging and uber buffer sizes. */
    public record Census(int viewDistance, int sections, int sectionHeight,
                         int meshed, int empty, int uncompiled,
                         String stagingKind, long stagingNativeBytes, long stagingGpuBytes,
                         int uberHeaps, long uberBytes, int uberAllocations,
                         String note) {
        /**
         * Counts only device-side storage: the uber heaps plus a persistently mapped staging ring.
         * A CPU staging buffer's bytes are host memory and stay out of this sum.
         */
        public long gpuBytes() {
            return uberBytes + stagingGpuBytes;
        }
    }

    public static Census of(LevelRenderer renderer) {
        List<String> notes = new ArrayList<>();
        int viewDistance = -1;
        // Minus one marks a value that could not be read because there is no view area, while the
        // three mesh counts start at a real zero.
        int sections = -1, height = -1, meshed = 0, empty = 0, uncompiled = 0;

        ViewArea area = renderer.viewArea();
        if (area != null) {
            viewDistance = area.getViewDistance();
            sections = area.size();
            height = area.sectionCount();
            Object storage = get(area, "sections", notes);
            // Only an Iterable storage is walked; any other storage type leaves the three mesh
            // counts at zero.
            if (storage instanceof Iterable<?> all) {
                for (Object value : all) {
                    if (value instanceof SectionRenderDispatcher.RenderSection section) {
                        SectionMesh mesh = section.getSectionMesh();
                        // Identity check against the shared UNCOMPILED instance; it has to come
                        // first so that never-compiled sections are not counted as meshed or
                        // empty.
                        if (mesh == CompiledSectionMesh.UNCOMPILED) {
                            uncompiled++;
                        } else if (mesh.hasRenderableLayers()) {
                            meshed++;
                        } else {
                            empty++;
                        }
                    }
                }
            }
        } else {
            notes.add("no section grid");
        }

        String kind = "";
        long stagingNative = 0, stagingGpu = 0, uberBytes = 0;
        int heaps = 0, allocations = 0;
        SectionRenderDispatcher dispatcher = renderer.sectionRenderDispatcher();
        if (dispatcher != null) {
            Object staging = get(dispatcher, "stagingBuffer", notes);
            if (staging != null) {
                String type = staging.getClass().getSimpleName();
                // The staging variant is told apart by its simple class name, so renaming a nested
                // staging class makes it fall into the unknown branch.
                if (type.equals("Cpu")) {
                    kind = "cpu";
                    Object cpu = get(staging, "stagingBuffer", notes);
                    if (cpu instanceof ByteBuffer bytes) {
                        stagingNative = bytes.capacity();
                    }
                } else if (type.equals("PersistentlyMapped")) {
                    kind = "mapped";
                    Object ring = get(staging, "mappableRingBuffer", notes);
                    if (ring != null) {
                        Object size = call(ring, "size", notes);
                        Object buffers = get(ring, "buffers", notes);
                        // When the ring's buffers field is not an array, the size is computed as
                        // if there were 3 buffers.
                        int count = buffers instanceof Object[] arr ? arr.length : 3;
                        if (size instanceof Integer perBuffer) {
                            // Widening to long before multiplying keeps large per-buffer sizes
                            // from overflowing int.
                            stagingGpu = (long) perBuffer * count;
                        }
                    }
                } else {
                    kind = type;
                    notes.add("unknown staging type " + type);
                }
            }

            Object uber = get(dispatcher, "chunkUberBuffers", notes);
            if (uber instanceof Map<?, ?> layers) {
                for (Object pair : layers.values()) {
                    // Each layer entry carries a vertex side and an index side; a side that cannot
                    // be read adds a note and is skipped.
                    for (String side : new String[] {"vertexBuffer", "indexBuffer"}) {
                        Object u = get(pair, side, notes);
                        if (u == null) {
                            continue;
                        }
                        Object nodes = get(u, "nodes", notes);
                        Object heapSize = get(u, "heapSize", notes);
                        Object map = get(u, "allocationMap", notes);
                        if (nodes instanceof List<?> list && heapSize instanceof Integer size) {
                            heaps += list.size();
                            // This assumes every node is exactly heapSize bytes, so 5 nodes of 8
                            // MiB count as 40 MiB.
                            uberBytes += (long) list.size() * size;
                        }
                        if (map instanceof Map<?, ?> placed) {
                            allocations += placed.size();
                        }
                    }
                }
            }
        } else {
            notes.add("no section dispatcher");
        }

        // The HashSet removes duplicate notes, such as the same missing field reported once per
        // layer, but it also makes their order unpredictable.
        return new Census(viewDistance, sections, height, meshed, empty, uncompiled,
                kind, stagingNative, stagingGpu, heaps, uberBytes, allocations,
                String.join("; ", new HashSet<>(notes)));
    }

    /** Device VRAM in use, or -1 when it cannot be read. Only readable on OpenGL with NVX_gpu_memory_info. */
    public static long vramUsedBytes() {
        try {
            // The backend is checked first so that no GL query is made when the device is not
            // OpenGL.
            if (!"OpenGL".equals(RenderSystem.getDevice().getDeviceInfo().backendName())) {
                return -1;
            }
            if (!GL.getCapabilities().GL_NVX_gpu_memory_info) {
                return -1;
            }
            // NVX total available and current available video memory, both in KB.
            int totalKb = GL11C.glGetInteger(36936);
            int freeKb = GL11C.glGetInteger(36937);
            // KB become bytes: a total of 8388608 and a free of 6291456 give 2097152 KB, or
            // 2147483648 bytes. That result exceeds the int range, which is why the cast comes
            // before the multiply.
            return (long) (totalKb - freeKb) * 1024;
        } catch (Throwable t) {
            // Any exception or error while querying is reported the same way as an unsupported
            // device.
            return -1;
        }
    }

    /**
     * Matches rows that start with an index and a colon; group 1 is the instance count, group 2
     * the bytes, and group 3 the class name. Header and total lines have no such prefix and do not
     * match.
     */
    private static final Pattern HISTO_LINE = Pattern.compile(
            "^\\s*\\d+:\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)");

    /** Class histogram of the live heap: class name to {instances, bytes}. Walks the heap - not for hot paths. */
    public static Map<String, long[]> histogram() {
        Map<String, long[]> out = new HashMap<>();
        try {
            ObjectName name = new ObjectName("com.sun.management:type=DiagnosticCommand");
            String text = (String) ManagementFactory.getPlatformMBeanServer().invoke(
                    name, "gcClassHistogram", new Object[]{new String[0]}, new String[]{String[].class.getName()});
            parseHistogram(text, out);
        } catch (Exception e) {
            // Unavailable: the map stays empty.
        }
        return out;
    }

    /** Parses histogram lines; rows accumulate by class name, since a class can appear on more than one line. */
    static void parseHistogram(String text, Map<String, long[]> into) {
        // The \R pattern accepts any line-break style.
        for (String line : text.split("\\R")) {
            Matcher m = HISTO_LINE.matcher(line);
            if (m.find()) {
                // Two rows for one class, {10, 160} and {2, 32}, merge into {12, 192}.
                into.merge(m.group(3), new long[] {Long.parseLong(m.group(1)), Long.parseLong(m.group(2))},
                        (a, b) -> new long[] {a[0] + b[0], a[1] + b[1]});
            }
        }
    }

    /** Package prefixes of the drawing code: Minecraft's client, blaze3d, and the client packages of these mods. */
    static final String[] CLIENT_PREFIXES = {
            "net.minecraft.client.", "com.mojang.blaze3d.", "com.mojang.renderpearl.", "com.melnevex.portals.client.", "com.melnevex.core.client."
    };

    /** Whether a histogram class name, with array and descriptor wrapping removed, belongs to the drawing code. */
    static boolean drawing(String className) {
        String name = className;
        // Array wrapping is removed, so "[[Lnet.minecraft.client.Foo;" becomes
        // "net.minecraft.client.Foo". Primitive arrays such as "[I" reduce to "I" and match no
        // prefix.
        while (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        for (String prefix : CLIENT_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Bytes the drawing code's classes gained between two histograms. */
    public static long drawingDelta(Map<String, long[]> before, Map<String, long[]> after) {
        // Uses the union of both key sets, so a drawing class present only before counts as a
        // loss: 500 bytes before and absent after gives -500.
        Set<String> names = new HashSet<>(before.keySet());
        names.addAll(after.keySet());
        long delta = 0;
        for (String name : names) {
            if (!drawing(name)) {
                continue;
            }
            delta += bytes(after, name) - bytes(before, name);
        }
        return delta;
    }

    /** The {@code n} largest per-class byte growths between two histograms, signed, as formatted lines. */
    public static List<String> topGrowth(Map<String, long[]> before, Map<String, long[]> after, int n) {
        Set<String> names = new HashSet<>(before.keySet());
        names.addAll(after.keySet());
        List<String> sorted = new ArrayList<>(names);
        // The arguments are swapped so the sort is descending by byte growth, largest gain first.
        sorted.sort((a, b) -> Long.compare(
                bytes(after, b) - bytes(before, b),
                bytes(after, a) - bytes(before, a)));
        List<String> out = new ArrayList<>();
        // An n larger than the list is clamped, but a negative n makes subList throw.
        for (String name : sorted.subList(0, Math.min(n, sorted.size()))) {
            long[] a = after.getOrDefault(name, new long[2]);
            long[] b = before.getOrDefault(name, new long[2]);
            // The columns are byte change, instance change and the class name, followed by a
            // marker when the class belongs to the drawing code.
            out.add(String.format(Locale.ROOT, "%12d %10d  %s%s",
                    a[1] - b[1], a[0] - b[0], name, drawing(name) ? "  [drawing]" : ""));
        }
        return out;
    }

    private static long bytes(Map<String, long[]> histogram, String name) {
        long[] row = histogram.get(name);
        // Index 1 holds bytes, and a class missing from a histogram counts as zero.
        return row == null ? 0 : row[1];
    }

    /**
     * A null target returns null without a note, so a chain of reads stops after its first failure
     * has been recorded. getDeclaredField sees only fields declared by that exact class, which is
     * why the loop climbs through the superclasses.
     */
    private static @Nullable Object get(@Nullable Object target, String name, List<String> notes) {
        if (target == null) {
            return null;
        }
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                var field = type.getDeclaredField(name);
                // Under module rules this can throw InaccessibleObjectException, a
                // RuntimeException that the catch below turns into a note.
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException miss) {
                // up the hierarchy
            } catch (ReflectiveOperationException | RuntimeException unreadable) {
                notes.add(name + ": " + unreadable.getClass().getSimpleName());
                return null;
            }
        }
        notes.add("no field " + name + " in " + target.getClass().getSimpleName());
        return null;
    }

    private static @Nullable Object call(Object target, String name, List<String> notes) {
        try {
            // getMethod finds only public methods, including inherited ones; a non-public size()
            // is recorded as NoSuchMethodException.
            var method = target.getClass().getMethod(name);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            notes.add(name + "(): " + unreadable.getClass().getSimpleName());
            return null;
        }
    }
}
