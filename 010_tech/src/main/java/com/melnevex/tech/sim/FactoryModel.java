/*
 * Sites are held in a map from dimension name to a map from site id to Site, both sorted, so
 * advance, sites() and write all visit dimensions by name and then sites by id. newId hands out
 * ids from a counter, and add raises that counter past the id of any site it takes in. write emits
 * the version, the counter, then each dimension's name, site count and sites. read checks the
 * version, restores the counter and re-adds each site through add. Replacing the catalog pushes
 * the new one into every site.
 */
package com.melnevex.tech.sim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * Every site, grouped by dimension and id, together with the shared catalog and the id counter.
 */
public final class FactoryModel {
    /**
     * write emits this first, and read throws an IOException for any other value.
     */
    static final int VERSION = 2;

    private Catalog catalog;
    private final Map<String, Map<Long, Site>> dimensions = new TreeMap<>();
    /**
     * newId returns the counter and then raises it, so the first call returns 1 and the next
     * returns 2.
     */
    private long nextId = 1;

    public FactoryModel(Catalog catalog) {
        this.catalog = catalog;
    }

    public Catalog catalog() {
        return catalog;
    }

    /** Replaces the catalog in the model and in every site. */
    public void catalog(Catalog fresh) {
        this.catalog = fresh;
        for (Site site : sites()) {
            site.catalog(fresh);
        }
    }

    public long newId() {
        return nextId++;
    }

    public Site add(String dimension, Site site) {
        Map<Long, Site> sites = dimensions.computeIfAbsent(dimension, d -> new TreeMap<>());
        // putIfAbsent leaves an existing site with that id in place, and the duplicate is rejected
        // with an exception.
        if (sites.putIfAbsent(site.id(), site) != null) {
            throw new IllegalArgumentException("site " + site.id() + " twice in " + dimension);
        }
        // With nextId at 3, adding site 10 raises it to 11, while adding site 2 leaves it at 3.
        nextId = Math.max(nextId, site.id() + 1);
        return site;
    }

    public @Nullable Site remove(String dimension, long id) {
        Map<Long, Site> sites = dimensions.get(dimension);
        if (sites == null) {
            return null;
        }
        Site site = sites.remove(id);
        // An emptied dimension is dropped so dimensions() and write no longer list it.
        if (sites.isEmpty()) {
            dimensions.remove(dimension);
        }
        return site;
    }

    public @Nullable Site site(String dimension, long id) {
        Map<Long, Site> sites = dimensions.get(dimension);
        return sites == null ? null : sites.get(id);
    }

    public List<Site> sites() {
        List<Site> out = new ArrayList<>();
        for (Map<Long, Site> sites : dimensions.values()) {
            out.addAll(sites.values());
        }
        return out;
    }

    public Collection<Site> sites(String dimension) {
        Map<Long, Site> sites = dimensions.get(dimension);
        // A known dimension gives the map's live values view, while an unknown one gives an empty
        // immutable list.
        return sites == null ? List.of() : sites.values();
    }

    public List<String> dimensions() {
        return List.copyOf(dimensions.keySet());
    }

    /**
     * Advances every site that is behind {@code to} up to it.
     */
    public void advance(long to) {
        for (Map<Long, Site> sites : dimensions.values()) {
            for (Site site : sites.values()) {
                // Sites already at or past to are not advanced again.
                if (site.now() < to) {
                    site.advance(to);
                }
            }
        }
    }

    // --- Persistence -----------------------------------------------------------------

    public void write(DataOutput out) throws IOException {
        out.writeInt(VERSION);
        out.writeLong(nextId);
        out.writeInt(dimensions.size());
        for (var dim : dimensions.entrySet()) {
            out.writeUTF(dim.getKey());
            // The site count comes before the sites so read knows how many to read.
            out.writeInt(dim.getValue().size());
            for (Site site : dim.getValue().values()) {
                site.write(out);
            }
        }
    }

    public static FactoryModel read(DataInput in, Catalog catalog) throws IOException {
        int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("factory model version " + version + ", expected " + VERSION);
        }
        FactoryModel model = new FactoryModel(catalog);
        // The counter is set before any site is added, and add only raises it, so a saved value
        // above every site id survives.
        model.nextId = in.readLong();
        int dims = in.readInt();
        for (int i = 0; i < dims; i++) {
            String dimension = in.readUTF();
            int n = in.readInt();
            for (int j = 0; j < n; j++) {
                // Sites are always restored in event mode.
                model.add(dimension, Site.read(in, catalog, Site.Mode.EVENTS));
            }
        }
        return model;
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            return bytes.toByteArray();
        } catch (IOException e) {
            // The checked exception is rethrown unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    public static FactoryModel fromBytes(byte[] bytes, Catalog catalog) {
        try {
            // A version mismatch or truncated input reaches the caller as an UncheckedIOException.
            return read(new DataInputStream(new ByteArrayInputStream(bytes)), catalog);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
