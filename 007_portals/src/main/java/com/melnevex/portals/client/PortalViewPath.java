/*
 * Immutable list of endpoint ids from the root view outward. ROOT is the empty path with depth 0,
 * and each append returns a new path one entry longer.
 */
package com.melnevex.portals.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** Endpoint path from the direct player view to one portal view. */
public record PortalViewPath(List<Identifier> endpoints) {
    public static final PortalViewPath ROOT = new PortalViewPath(List.of());

    /**
     * List.copyOf stores an unmodifiable copy and rejects null ids, so append(null) throws.
     */
    public PortalViewPath {
        endpoints = List.copyOf(endpoints);
    }

    public PortalViewPath append(Identifier endpoint) {
        ArrayList<Identifier> next =
                new ArrayList<>(endpoints.size() + 1);
        next.addAll(endpoints);
        next.add(endpoint);
        return new PortalViewPath(next);
    }

    public int depth() {
        return endpoints.size();
    }

    /**
     * Null for ROOT.
     */
    public Identifier last() {
        return endpoints.isEmpty() ? null : endpoints.get(endpoints.size() - 1);
    }

    public boolean contains(Identifier endpoint) {
        return endpoints.contains(endpoint);
    }

    /**
     * Joins the ids with arrows, so [a, b] gives "a -> b".
     */
    public String describe() {
        if (endpoints.isEmpty()) return "root";
        StringBuilder buffer = new StringBuilder();
        for (Identifier endpoint : endpoints) {
            if (buffer.length() > 0) buffer.append(" -> ");
            buffer.append(endpoint);
        }
        return buffer.toString();
    }
}
