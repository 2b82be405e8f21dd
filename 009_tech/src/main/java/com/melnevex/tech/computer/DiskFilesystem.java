/*
 * Holds a small flat file store as an immutable value: a sorted map from normalized path to text
 * content, plus a clamped capacity and a sanitized label. Directories are not entries of their
 * own; they exist as key prefixes or through "<dir>/.dir" marker files, which listDir, isDir,
 * mkdir and delete all rely on. Every constructor, codec and loader passes through the private
 * constructor, so each instance holds normalized keys, non-null values and a capacity of at least
 * 256. Mutations copy the map and return a new snapshot inside a WriteResult, leaving the receiver
 * unchanged.
 */
package com.melnevex.tech.computer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A flat filesystem snapshot. Paths are normalized ("docs/note.txt") and the total stored characters
 * is capped at {@link #capacityBytes()}.
 *
 * <p>Instances are immutable values; mutators return a new snapshot, and calls that change bytes
 * report {@code WriteResult} errors rather than throwing.
 */
public final class DiskFilesystem {

    /**
     * A missing "cap" decodes as 64000 and a missing "label" as the empty string, while "files" is
     * required; decoding goes through create, so keys are normalized again.
     */
    public static final Codec<DiskFilesystem> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.INT.optionalFieldOf("cap", 64_000).forGetter(DiskFilesystem::capacityBytes),
                    Codec.STRING.optionalFieldOf("label", "").forGetter(DiskFilesystem::label),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("files").forGetter(DiskFilesystem::filesView)
            ).apply(instance, DiskFilesystem::create));

    public static final StreamCodec<RegistryFriendlyByteBuf, DiskFilesystem> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DiskFilesystem::capacityBytes,
            ByteBufCodecs.STRING_UTF8, DiskFilesystem::label,
            ByteBufCodecs.map(LinkedHashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.stringUtf8(Integer.MAX_VALUE / 3)), DiskFilesystem::filesView,
            DiskFilesystem::create);

    private final int capacityBytes;
    private final String label;
    /**
     * Sorting by key fixes the order seen by list, listDir, save and both codecs.
     */
    private final TreeMap<String, String> files;

    public static DiskFilesystem create(int capacityBytes, String label, Map<String, String> files) {
        return new DiskFilesystem(capacityBytes, label, files);
    }

    public DiskFilesystem(int capacityBytes) {
        this(capacityBytes, "", Map.of());
    }

    public DiskFilesystem(int capacityBytes, String label) {
        this(capacityBytes, label, Map.of());
    }

    private DiskFilesystem(int capacityBytes, String label, Map<String, String> files) {
        // Capacities below 256 are raised to 256, so new DiskFilesystem(1) ends up with 256.
        this.capacityBytes = Math.max(256, capacityBytes);
        this.label = sanitizeLabel(label);
        TreeMap<String, String> map = new TreeMap<>();
        if (files != null) {
            for (Map.Entry<String, String> e : files.entrySet()) {
                // Keys that normalize to "" are dropped and null values become ""; if two keys
                // normalize alike, such as "A.txt" and "a.txt", the one met later in the input's
                // iteration wins.
                String k = normalize(e.getKey());
                if (!k.isEmpty()) {
                    map.put(k, e.getValue() == null ? "" : e.getValue());
                }
            }
        }
        this.files = map;
    }

    public static DiskFilesystem fromLabelAndMap(String label, Map<String, String> map) {
        return new DiskFilesystem(64_000, label, map);
    }

    public static DiskFilesystem fromMap(Map<String, String> map) {
        return fromLabelAndMap("", map);
    }

    /** Normalize a user-supplied path to a canonical key (no leading "/", no trailing "/", "a/b" style). */
    public static String normalize(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }
        // Example: " /Docs\Note.TXT/ " becomes "docs/note.txt" after stripping, swapping
        // backslashes, lowercasing and trimming slashes, leading ones before trailing ones.
        String p = path.strip().replace('\\', '/').toLowerCase(Locale.ROOT);
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/") && p.length() > 1) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static String sanitizeLabel(String label) {
        if (label == null || label.isBlank()) {
            return "";
        }
        // Keeps only lowercase letters, digits, "_" and "-", then cuts to 16 characters, so "My
        // Disk!" becomes "mydisk".
        String s = label.strip().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        return s.length() > 16 ? s.substring(0, 16) : s;
    }

    public String label() {
        return label;
    }

    public int capacityBytes() {
        return capacityBytes;
    }

    public Map<String, String> filesView() {
        return Collections.unmodifiableMap(files);
    }

    public int usedBytes() {
        int n = 0;
        for (Map.Entry<String, String> e : files.entrySet()) {
            // Counts String characters of every key plus its content, not encoded bytes: a file
            // "a.txt" holding "hello" uses 10, and marker files are charged their key length.
            n += e.getKey().length() + e.getValue().length();
        }
        return n;
    }

    public List<String> list() {
        return List.copyOf(files.keySet());
    }

    /** Direct children (files and subdirs) one level under {@code dir}; subdirs end with "/". */
    public List<String> listDir(String dir) {
        // The root is the empty prefix, which matches every key; any other directory gets a
        // trailing "/" so that "doc" does not match "docs/a.txt".
        String prefix = normalize(dir);
        if (!prefix.isEmpty()) {
            prefix = prefix + "/";
        }
        LinkedHashMap<String, Boolean> children = new LinkedHashMap<>(); // name -> isDirectory
        for (String key : files.keySet()) {
            if (!prefix.isEmpty() && !key.startsWith(prefix)) {
                continue;
            }
            String rest = prefix.isEmpty() ? key : key.substring(prefix.length());
            if (rest.isEmpty()) {
                continue;
            }
            // Example: listing "docs" over "docs/.dir", "docs/a.txt" and "docs/sub/b.txt" yields
            // "a.txt" and "sub/"; the direct marker is skipped, while a nested one such as
            // "sub/.dir" still makes "sub/" appear.
            int slash = rest.indexOf('/');
            String child = slash < 0 ? rest : rest.substring(0, slash);
            // explicit marker files for empty directories are not entries
            if (child.equals(".dir") && slash < 0) {
                continue;
            }
            boolean isDirectory = slash >= 0;
            Boolean prev = children.get(child);
            // A name seen both as a file and as a directory prefix is reported once, as a
            // directory; output follows the first-seen, sorted key order.
            if (prev == null || (isDirectory && !prev)) {
                children.put(child, isDirectory);
            }
        }
        ArrayList<String> out = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : children.entrySet()) {
            out.add(e.getValue() ? e.getKey() + "/" : e.getKey());
        }
        return out;
    }

    public boolean isDir(String path) {
        String prefix = normalize(path);
        // The empty path is the root and always counts as a directory, so exists("") is true as
        // well.
        if (prefix.isEmpty()) {
            return true;
        }
        if (files.containsKey(prefix + "/.dir")) {
            return true;
        }
        // Without a marker, any key below the path makes it a directory; this scans every key.
        String p = prefix + "/";
        for (String key : files.keySet()) {
            if (key.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    public boolean exists(String path) {
        String key = normalize(path);
        return files.containsKey(key) || isDir(key);
    }

    /** Content of a file, or null if absent. */
    public String read(String path) {
        return files.get(normalize(path));
    }

    public WriteResult write(String path, String content) {
        String key = normalize(path);
        if (key.isEmpty() || key.contains("..")) {
            return WriteResult.err("bad path");
        }
        String body = content == null ? "" : content;
        int other = usedBytes();
        // When overwriting, the old entry's size is taken out first so a replacement is charged
        // only the difference. Example at capacity 256 with 250 used, 5 of them by "a" holding 4
        // characters: writing 10 characters to "a" gives 245 + 1 + 10 = 256, which fits.
        if (files.containsKey(key)) {
            other -= key.length() + files.get(key).length();
        }
        if (other + key.length() + body.length() > capacityBytes) {
            return WriteResult.err("disk full");
        }
        // The copy keeps this snapshot unchanged, and the result passes through the constructor
        // again.
        TreeMap<String, String> next = new TreeMap<>(files);
        next.put(key, body);
        return WriteResult.ok(new DiskFilesystem(capacityBytes, label, next));
    }

    public WriteResult mkdir(String path) {
        String key = normalize(path);
        if (key.isEmpty() || key.contains("..")) {
            return WriteResult.err("bad path");
        }
        // A directory is the marker file "<path>/.dir" with empty content, charged its key length
        // against capacity, for example 9 for "docs"; an existing marker returns this same
        // instance.
        String marker = key + "/.dir";
        if (files.containsKey(marker)) {
            return WriteResult.ok(this);
        }
        return write(marker, "");
    }

    public WriteResult delete(String path) {
        String key = normalize(path);
        // Removes the file itself, its marker and every key below it in one step, and reports "no
        // such file" only when none of these existed. An empty path matches nothing, since keys
        // are never empty and never start with "/".
        TreeMap<String, String> next = new TreeMap<>(files);
        boolean removed = next.remove(key) != null;
        String marker = key + "/.dir";
        removed |= next.remove(marker) != null;
        String prefix = key + "/";
        removed |= next.keySet().removeIf(k -> k.startsWith(prefix));
        if (!removed) {
            return WriteResult.err("no such file");
        }
        return WriteResult.ok(new DiskFilesystem(capacityBytes, label, next));
    }

    public DiskFilesystem withLabel(String newLabel) {
        // Going through the constructor sanitizes the new label the same way as at creation.
        return new DiskFilesystem(capacityBytes, newLabel, files);
    }

    public DiskFilesystem copyWithCapacity(int cap) {
        // Files are kept even if they exceed the new capacity, and any later write whose result
        // would still exceed it reports disk full; the capacity itself is still raised to at least
        // 256.
        return new DiskFilesystem(cap, label, files);
    }

    // ===== Persistence =====

    public void save(ValueOutput out, String prefix) {
        // Writes flat keys built from the prefix: with "Disk" they are DiskCap, DiskLabel,
        // DiskCount, then DiskK0 and DiskV0 and so on in sorted key order.
        out.putInt(prefix + "Cap", capacityBytes);
        out.putString(prefix + "Label", label);
        out.putInt(prefix + "Count", files.size());
        int i = 0;
        for (Map.Entry<String, String> e : files.entrySet()) {
            out.putString(prefix + "K" + i, e.getKey());
            out.putString(prefix + "V" + i, e.getValue());
            i++;
        }
    }

    public static DiskFilesystem load(ValueInput in, String prefix, int defaultCap) {
        // Missing values fall back to defaultCap and an empty label, and the capacity is clamped
        // to at least 256 here too.
        int cap = Math.max(256, in.getIntOr(prefix + "Cap", defaultCap));
        String label = in.getStringOr(prefix + "Label", "");
        TreeMap<String, String> map = new TreeMap<>();
        // At most 4096 entries are read even if Count is larger, a negative count reads none, and
        // entries whose key is missing or empty are skipped.
        int count = Math.min(4096, in.getIntOr(prefix + "Count", 0));
        for (int i = 0; i < count; i++) {
            String k = in.getStringOr(prefix + "K" + i, "");
            String v = in.getStringOr(prefix + "V" + i, "");
            if (!k.isEmpty()) {
                map.put(normalize(k), v);
            }
        }
        return new DiskFilesystem(cap, label, map);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DiskFilesystem that)) {
            return false;
        }
        // Value equality over capacity, sanitized label and the sorted file map, consistent with
        // hashCode.
        return capacityBytes == that.capacityBytes && Objects.equals(label, that.label) && Objects.equals(files, that.files);
    }

    @Override
    public int hashCode() {
        return Objects.hash(capacityBytes, label, files);
    }

    /** Outcome of a mutation: the new snapshot on success, an error string otherwise. */
    public record WriteResult(DiskFilesystem fs, String error) {
        public static WriteResult ok(DiskFilesystem fs) {
            return new WriteResult(fs, null);
        }

        public static WriteResult err(String error) {
            return new WriteResult(null, error);
        }

        public boolean ok() {
            return error == null;
        }
    }
}
