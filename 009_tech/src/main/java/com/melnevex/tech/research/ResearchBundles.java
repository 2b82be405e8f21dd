package com.melnevex.tech.research;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The files a finished research hands over, loaded once from resources under "/volt/bundles/".
 * "INDEX" lists one "research/file" path per line; each listed file is read as text and filed under
 * its research.
 */
public final class ResearchBundles {
    private static final String ROOT = "/volt/bundles/";
    /**
     * Volatile so that a thread seeing a non-null map also sees its contents. This is the
     * double-checked load in all().
     */
    private static volatile Map<String, Map<String, String>> bundles; // research -> file -> text

    private ResearchBundles() {}

    /** The files a research writes to a disk, name to text: empty when it unlocks no files. */
    public static Map<String, String> files(String research) {
        return all().getOrDefault(research, Map.of());
    }

    private static Map<String, Map<String, String>> all() {
        // Read the field once, so the fast path costs a single volatile read.
        var loaded = bundles;
        if (loaded == null) {
            synchronized (ResearchBundles.class) {
                // Checked again under the lock, so concurrent first callers load only once.
                if (bundles == null) bundles = load();
                loaded = bundles;
            }
        }
        return loaded;
    }

    private static Map<String, Map<String, String>> load() {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        String index = resource("INDEX");
        // A missing INDEX gives an empty map. It is cached like any result, so the load is never
        // retried.
        if (index == null) return out;
        for (String line : index.split("\n")) {
            String path = line.strip();
            int slash = path.indexOf('/');
            // Skips blank lines, lines starting with a slash (no research name), slash-free lines
            // and INDEX itself.
            if (slash <= 0 || path.equals("INDEX")) continue;
            String body = resource(path);
            if (body != null) {
                // Splits at the first slash only: "a/b/c" is filed as research "a", file "b/c". A
                // later duplicate path replaces the earlier text.
                out.computeIfAbsent(path.substring(0, slash), k -> new LinkedHashMap<>())
                        .put(path.substring(slash + 1), body.replace("\r\n", "\n"));
            }
        }
        return out;
    }

    private static String resource(String path) {
        try (InputStream in = ResearchBundles.class.getResourceAsStream(ROOT + path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure is treated like a missing resource: the path is skipped.
            return null;
        }
    }
}
