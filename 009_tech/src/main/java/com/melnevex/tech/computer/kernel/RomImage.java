package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.computer.DiskFilesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The computer's built-in ROM image, read from the classpath under
 * {@value #ROOT}.
 *
 * <p>The image is enumerated from {@value #ROOT}{@code INDEX}, which lists
 * every file one relative path per line.
 *
 * <p>Loading is lazy and cached: the image is read into memory the first time
 * it is needed, and that same instance is returned afterwards.
 *
 * @see DiskFilesystem
 */
public final class RomImage {

    /** Classpath root of the image. */
    private static final String ROOT = "/volt/rom/";

    /** The cached image, built on the first call to {@link #filesystem()}. */
    private static volatile DiskFilesystem image;

    private RomImage() {}

    /**
     * @return the shared image, built once on first call.
     */
    public static DiskFilesystem filesystem() {
        // Double-checked locking on a volatile field: the common path reads without locking, and
        // load runs at most once.
        DiskFilesystem fs = image;
        if (fs == null) {
            synchronized (RomImage.class) {
                if (image == null) image = load();
                fs = image;
            }
        }
        return fs;
    }

    /** Reads the manifest, then every file it names, into a filesystem. */
    private static DiskFilesystem load() {
        Map<String, String> files = new LinkedHashMap<>();
        String manifest = resource("INDEX");
        if (manifest != null) {
            // Blank lines and the manifest's own name are skipped.
            for (String line : manifest.split("\n")) {
                String path = line.strip();
                if (path.isEmpty() || path.equals("INDEX")) continue;
                String source = resource(path);
                // Missing listed files are left out quietly, and CRLF is folded to LF so sizes
                // match on every platform.
                if (source != null) files.put(path, source.replace("\r\n", "\n"));
            }
        }
        // Size the image to exactly what it holds: path and content lengths.
        int used = 0;
        for (Map.Entry<String, String> e : files.entrySet()) {
            // Capacity counts path and content chars, so the image is full from the start with no
            // spare room.
            used += e.getKey().length() + e.getValue().length();
        }
        return DiskFilesystem.create(used, "voltos", files);
    }

    /** One resource as UTF-8 text, or null if it is missing or unreadable. */
    private static String resource(String path) {
        try (InputStream in = RomImage.class.getResourceAsStream(ROOT + path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
