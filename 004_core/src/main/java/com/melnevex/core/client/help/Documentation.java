package com.melnevex.core.client.help;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.locale.Language;

/**
 * The in-game field guide: one {@link Topic} per feature, each with pages read
 * from the lang file. A page is a title plus a body.
 */
public final class Documentation {
    public record Page(String title, String body) {
    }

    /**
     * One feature page set. {@code key() + ".1"} and {@code key() + ".1.body"}..
     * and so on in the lang file; {@code pages()} reads them up to the first gap.
     */
    public record Topic(String mod, String id) {
        public String key() {
            return "guide." + mod + "." + id;
        }

        public String title() {
            // Language.getOrDefault falls back to the key itself, so a topic without a translated
            // title shows its raw key.
            return Language.getInstance().getOrDefault(key());
        }

        public List<Page> pages() {
            Language lang = Language.getInstance();
            List<Page> out = new ArrayList<>();
            // Pages are numbered from 1, and reading stops at the first missing number. A hole at
            // n hides every later page. A topic with no ".1" key yields an empty list.
            for (int n = 1; lang.has(key() + "." + n); n++) {
                out.add(new Page(
                        lang.getOrDefault(key() + "." + n),
                        lang.getOrDefault(key() + "." + n + ".body")));
            }
            // A locked topic shows each page as its lock decides, page numbers counted from 0.
            java.util.function.BiFunction<Integer, Page, Page> lock = lock(key());
            if (lock != null) for (int i = 0; i < out.size(); i++) out.set(i, lock.apply(i, out.get(i)));
            return out;
        }
    }

    private static final List<Topic> TOPICS = new ArrayList<>();
    /** Per topic key, what may stand in for a page while the reader has not opened it yet. */
    private static final java.util.Map<String, java.util.function.BiFunction<Integer, Page, Page>> LOCKS = new java.util.HashMap<>();

    /**
     * Locks pages of a topic: as the topic is read, {@code lock} is given each page's number (from 0)
     * and the page, and returns the page to show in its place.
     */
    public static synchronized void lock(String mod, String id, java.util.function.BiFunction<Integer, Page, Page> lock) {
        LOCKS.put(new Topic(mod, id).key(), lock);
    }

    private static synchronized java.util.function.BiFunction<Integer, Page, Page> lock(String key) {
        return LOCKS.get(key);
    }
    private static final List<String> MOD_ORDER = List.of(
            "melnevex_core", "melnevex_tech", "melnevex_portals", "melnevex_adventure");

    static {
        register("melnevex_core", "welcome");
    }

    /**
     * Adds a topic, replacing an earlier one with the same mod and id. Topics
     * sort by mod order, then registration order.
     */
    public static synchronized void register(String mod, String id) {
        // Removing first means registering the same mod and id twice keeps one entry, moved to the
        // end of registration order.
        TOPICS.removeIf(t -> t.mod().equals(mod) && t.id().equals(id));
        TOPICS.add(new Topic(mod, id));
    }

    public static synchronized List<Topic> topics() {
        return TOPICS.stream()
                .sorted(Comparator.comparingInt(t -> {
                    int i = MOD_ORDER.indexOf(t.mod());
                    return i < 0 ? MOD_ORDER.size() : i;
                }))
                .toList();
    }

    private Documentation() {
    }
}
