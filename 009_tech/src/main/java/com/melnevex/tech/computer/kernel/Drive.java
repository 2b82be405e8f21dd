package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.computer.DiskFilesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A view of one filesystem-formatted drive: every call reads or writes the
 * drive's live contents through its source and sink, so there is no mount
 * step and no checkout to commit.
 */
public final class Drive {
    /** One directory entry: its name, whether it is a folder, and its size in bytes (0 for folders). */
    public record Entry(String name, boolean directory, int bytes) {}

    private final String device;
    private final Supplier<String> kind;
    private final Supplier<DiskFilesystem> source;
    private final Consumer<DiskFilesystem> sink;

    /** @param sink {@code null} for a read-only drive. */
    public Drive(String device, Supplier<String> kind, Supplier<DiskFilesystem> source,
            Consumer<DiskFilesystem> sink) {
        this.device = device;
        this.kind = kind;
        this.source = source;
        this.sink = sink;
    }

    public String device() {
        return device;
    }

    public String kind() {
        return kind.get();
    }

    public boolean readOnly() {
        return sink == null;
    }

    private DiskFilesystem fs() {
        // Each call re-reads the source, so removing media mid-operation shows up as a not-present
        // error.
        DiskFilesystem fs = source.get();
        if (fs == null) throw new FsException("drive " + device + " is not present");
        return fs;
    }

    /** The drive's label. */
    public String label() {
        return fs().label();
    }

    /**
     * @return live bytes this drive holds.
     */
    public int used() {
        return fs().usedBytes();
    }

    /**
     * @return bytes this drive can hold.
     */
    public int capacity() {
        return fs().capacityBytes();
    }

    /** Whether anything is inserted in the slot right now. */
    public boolean present() {
        return source.get() != null;
    }

    /**
     * Reads a file's contents.
     * @param rel the path inside the drive.
     * @return the contents, as the filesystem returns them.
     */
    public String read(String rel) {
        return fs().read(rel);
    }

    /**
     * Whether {@code rel} names a folder ("" is the drive root).
     * @param rel the path inside the drive.
     * @return whether it is a folder.
     */
    public boolean isDir(String rel) {
        DiskFilesystem fs = fs();
        // The root is a folder even when the filesystem has no entry for it.
        return rel.isEmpty() || fs.isDir(rel);
    }

    /**
     * Whether anything is stored at {@code rel}.
     * @param rel the path inside the drive.
     * @return whether it exists.
     */
    public boolean exists(String rel) {
        return rel.isEmpty() || fs().exists(rel);
    }

    /**
     * Lists a folder: folders first, then alphabetical, with each file's size
     * in characters.
     * @param rel the folder ("" is the root).
     * @return the sorted entries.
     */
    public List<Entry> list(String rel) {
        DiskFilesystem fs = fs();
        List<Entry> out = new ArrayList<>();
        String prefix = rel.isEmpty() ? "" : rel + "/";
        for (String name : fs.listDir(rel)) { // folders carry a trailing "/"
            boolean dir = name.endsWith("/");
            String bare = dir ? name.substring(0, name.length() - 1) : name;
            // Size comes from reading each file whole, so listing a large folder reads every file
            // in it.
            String body = dir ? null : fs.read(prefix + bare);
            // Size is the text's char count, which may differ from bytes stored.
            out.add(new Entry(bare, dir, body == null ? 0 : body.length()));
        }
        // Folders first, then alphabetical.
        out.sort((p, q) -> p.directory() != q.directory()
                ? (p.directory() ? -1 : 1) : p.name().compareTo(q.name()));
        return out;
    }

    /**
     * Writes a file into the drive, committed immediately.
     * @param rel the path inside the drive.
     * @param content the file's contents.
     */
    public void write(String rel, String content) {
        writable();
        apply(fs().write(rel, content));
    }

    /** Makes a folder. */
    public void mkdir(String rel) {
        writable();
        apply(fs().mkdir(rel));
    }

    /** Deletes a file or a folder. */
    public void delete(String rel) {
        writable();
        apply(fs().delete(rel));
    }

    /**
     * Sets the drive's label.
     * @param label the new label.
     */
    public void setLabel(String label) {
        writable();
        // Relabeling has no error result, so it goes straight to the sink.
        sink.accept(fs().withLabel(label));
    }

    private void writable() {
        if (sink == null) throw new FsException(device + " is read-only");
    }

    private void apply(DiskFilesystem.WriteResult result) {
        if (!result.ok()) throw new FsException(result.error());
        // The sink receives a new filesystem value; the drive keeps no copy of its own.
        sink.accept(result.fs());
    }
}
