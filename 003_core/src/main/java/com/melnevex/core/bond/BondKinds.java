package com.melnevex.core.bond;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * The built-in bond kinds, and the static registry other kinds are added to
 * beside them.
 */
public final class BondKinds {

    /**
     * Kinds are held in a concurrent map, so register and get may be called from any thread.
     */
    private static final Map<Identifier, BondKind> KINDS = new ConcurrentHashMap<>();

    /** A summoned creature, orphaned when its master is gone. */
    public static final BondKind SUMMON =
            register(new BondKind(id("summon"), Standing.ALLIED, true));

    /** A creature in somebody's keep. */
    public static final BondKind SUBORDINATE =
            register(new BondKind(id("subordinate"), Standing.ALLIED, false));

    /** A tamed pet and its owner. */
    public static final BondKind OWNER =
            register(new BondKind(id("owner"), Standing.ALLIED, false));

    private BondKinds() {}

    /** Register a kind, replacing any of the same id, and return it. */
    public static BondKind register(BondKind kind) {
        // A later kind with the same id silently replaces the earlier one, built-in kinds
        // included.
        KINDS.put(kind.id(), kind);
        return kind;
    }

    public static Optional<BondKind> get(Identifier id) {
        return Optional.ofNullable(KINDS.get(id));
    }

    /**
     * The kind for an id, and one that makes its two allies if nothing of that
     * name is registered, so a save that outlived a kind still reads.
     */
    public static BondKind getOrDefault(Identifier id) {
        BondKind kind = KINDS.get(id);
        // An unknown id gets a fresh allied, non-summon kind that is not added to the registry.
        return kind != null ? kind : new BondKind(id, Standing.ALLIED, false);
    }

    public static List<BondKind> all() {
        // all() returns a copy, so kinds registered later do not show up in a list already taken.
        return List.copyOf(KINDS.values());
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }
}
