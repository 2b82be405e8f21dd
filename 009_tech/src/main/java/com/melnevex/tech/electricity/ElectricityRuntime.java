/*
 * Keeps per-level, in-memory electrical state keyed by BlockPos.asLong: each wire's last live
 * reading, a backup energy buffer per wire, shock cooldowns per entity, and the wires and loads
 * each source last powered. Sources call markLive to refresh their wires and charge the backups,
 * sustainWireBackup drains backups and keeps wires live between refreshes, shockIfLive reads the
 * readings, and the clear methods drop state when a source or wire goes away. Weak level keys let
 * a level's state go with its ServerLevel object, and nothing here is saved.
 */
package com.melnevex.tech.electricity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class ElectricityRuntime {
    /**
     * Each backup holds 3000 mJ (60000 milliwatt-ticks); at the 200 mW leak over 5 ticks (50 mJ)
     * per sustain cycle, a full buffer lasts 60 cycles.
     */
    public static final long WIRE_BACKUP_MJ = 3000L;
    private static final int BACKUP_LEAK_MW = 200;
    /**
     * tick is the game time of the last refresh; shockIfLive treats a reading older than 10 ticks
     * as dead, and markLive prunes readings older than 2.
     */
    private record Live(long tick, int millivolts, int milliamps) {}
    private static final Map<ServerLevel, Map<Long, Live>> LIVE = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<Long, EnergyBuffer>> WIRE_BACKUP = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<UUID, Long>> LAST_SHOCK = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<Long, Set<ElectricLoad>>> SOURCE_LOADS = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<Long, Set<Long>>> SOURCE_WIRES = new WeakHashMap<>();

    public static void markLive(ServerLevel level, BlockPos source, Collection<BlockPos> wires, int mv, int ma) {
        Map<Long, Live> map = LIVE.computeIfAbsent(level, ignored -> new HashMap<>());
        Map<Long, EnergyBuffer> backup = WIRE_BACKUP.computeIfAbsent(level, ignored -> new HashMap<>());
        long now = level.getGameTime();
        // Network power in mW is mV times mA, split evenly over the wires with a 50 mW floor. For
        // example, 24000 mV at 2000 mA gives 48000 mW, so 10 wires get 4800 mW each, adding 24000
        // mW-ticks (1200 mJ) per call; an empty collection uses n = 1 and charges nothing.
        long networkMw = Math.max(0L, (long) mv * ma / 1_000L);
        int n = Math.max(1, wires.size());
        long shareMw = Math.max(50L, networkMw / n);
        for (BlockPos p : wires) {
            long key = p.asLong();
            map.put(key, new Live(now, mv, ma));
            EnergyBuffer buf = backup.computeIfAbsent(key, ignored -> new EnergyBuffer(WIRE_BACKUP_MJ));
            buf.receivePower(shareMw, 5);
        }
        HashSet<Long> keys = new HashSet<>();
        for (BlockPos p : wires) keys.add(p.asLong());
        // Replaces the source's previous wire set, so wires it no longer reaches are not cleared
        // by clearSourceWires.
        SOURCE_WIRES.computeIfAbsent(level, ignored -> new HashMap<>()).put(source.asLong(), keys);
        // Stale readings are pruned only once the level tracks more than 4096 wires.
        if (map.size() > 4096) map.entrySet().removeIf(e -> now - e.getValue().tick > 2);
    }

    // Drains each wire's backup buffer and keeps the wire live (at reduced current) until it runs empty
    public static void sustainWireBackup(ServerLevel level) { Map<Long, EnergyBuffer> backup = WIRE_BACKUP.get(level); if (backup == null || backup.isEmpty()) return; Map<Long, Live> map = LIVE.computeIfAbsent(level, ignored -> new HashMap<>()); long now = level.getGameTime(); backup.entrySet().removeIf(e -> e.getValue().isEmpty() || sustainOne(e.getKey(), e.getValue(), map, now)); }
    /** The same for one network's wires only: a source keeps its own cabling live between cycles. */
    public static void sustainWireBackup(ServerLevel level, Collection<BlockPos> wires) {
        Map<Long, EnergyBuffer> backup = WIRE_BACKUP.get(level);
        if (backup == null || backup.isEmpty()) return;
        Map<Long, Live> map = LIVE.computeIfAbsent(level, ignored -> new HashMap<>());
        long now = level.getGameTime();
        for (BlockPos p : wires) {
            long key = p.asLong();
            EnergyBuffer buf = backup.get(key);
            if (buf != null && sustainOne(key, buf, map, now)) backup.remove(key);
        }
    }
    /**
     * Drains one wire's backup for a cycle and keeps it live at reduced current; once the buffer
     * is empty the wire goes dead and true is returned, so the caller drops the buffer.
     */
    private static boolean sustainOne(long key, EnergyBuffer buf, Map<Long, Live> map, long now) {
        // A backup holding less than a full cycle's drain gives up what is left.
        if (!buf.consumePower(BACKUP_LEAK_MW, 5)) buf.setStoredMillijoules(0L);
        if (buf.isEmpty()) {
            map.remove(key);
            return true;
        }
        Live prior = map.get(key);
        // Without a prior reading the wire is revived at 24000 mV and 50 mA; with one, current is
        // quartered each cycle with a floor of 1, e.g. 2000 → 500 → 125 → 31 → 7 → 1 mA.
        int mv = prior != null ? prior.millivolts() : 24_000;
        int ma = prior != null ? Math.max(1, prior.milliamps() / 4) : 50;
        map.put(key, new Live(now, mv, ma));
        return false;
    }
    /**
     * Shocks an entity on a wire refreshed within the last 10 ticks, at most once per 20 ticks per
     * UUID; damage is 4 from 4000 mA up, 2 from 1000 mA up, else 1.
     */
    public static void shockIfLive(ServerLevel level, BlockPos pos, LivingEntity entity) { Live live = LIVE.getOrDefault(level, Map.of()).get(pos.asLong()); long now = level.getGameTime(); if (live == null || now - live.tick > 10 || live.milliamps() <= 0) return; Map<UUID, Long> cooldowns = LAST_SHOCK.computeIfAbsent(level, ignored -> new HashMap<>()); if (now - cooldowns.getOrDefault(entity.getUUID(), Long.MIN_VALUE / 2) < 20) return; cooldowns.put(entity.getUUID(), now); float damage = live.milliamps() >= 4_000 ? 4F : live.milliamps() >= 1_000 ? 2F : 1F; entity.hurtServer(level, level.damageSources().magic(), damage); }

    public static void clearSourceLoads(ServerLevel level, BlockPos source) {
        Map<Long, Set<ElectricLoad>> bySource = SOURCE_LOADS.get(level);
        if (bySource == null) return;
        // Each load remembered for this source through rememberSourceLoads is sent OFF before
        // being forgotten.
        Set<ElectricLoad> old = bySource.remove(source.asLong());
        if (old != null) old.forEach(load -> load.acceptElectricity(ElectricSupply.OFF));
    }
    public static void rememberSourceLoads(ServerLevel level, BlockPos source, Collection<ElectricLoad> loads) {
        // Copies the loads, so later changes to the caller's collection do not affect what
        // clearSourceLoads switches off.
        SOURCE_LOADS.computeIfAbsent(level, ignored -> new HashMap<>()).put(source.asLong(), new HashSet<>(loads));
    }
    public static void clearSourceWires(ServerLevel level, BlockPos source) {
        Map<Long, Set<Long>> bySource = SOURCE_WIRES.get(level);
        if (bySource == null) return;
        Set<Long> old = bySource.remove(source.asLong());
        if (old == null) return;
        // Only live readings are removed; the wires' backup buffers remain, so a later level-wide
        // sustainWireBackup revives them at 24000 mV and 50 mA until the buffers drain.
        Map<Long, Live> live = LIVE.get(level);
        if (live != null) old.forEach(live::remove);
    }
    public static void clearWire(ServerLevel level, BlockPos wire) {
        Map<Long, Live> live = LIVE.get(level);
        if (live != null) live.remove(wire.asLong());
        Map<Long, EnergyBuffer> backup = WIRE_BACKUP.get(level);
        if (backup != null) backup.remove(wire.asLong());
        Map<Long, Set<Long>> bySource = SOURCE_WIRES.get(level);
        // Removing the wire from every source's set keeps a later clearSourceWires from clearing a
        // new wire placed at the same position.
        if (bySource != null) bySource.values().forEach(set -> set.remove(wire.asLong()));
    }
    private ElectricityRuntime() {}
}
