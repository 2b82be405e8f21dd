package com.melnevex.portals.stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CRC32C;

/**
 * The order chunks are streamed in, and the checksum their data is filed under.
 * <p>
 * Kept free of Minecraft types.
 */
public final class StreamOrder {
  private StreamOrder() {
  }

  /**
   * The wanted chunks not yet sent, nearest to any doorway first, capped at {@code limit}.
   * <p>
   * Ties are broken by z, then by x.
   */
  public static List<Long> nearestFirst(
      Collection<Long> wanted, Set<Long> sent, long[] doorways, int limit) {
    // A limit of zero or less, or nothing wanted, gives an empty list without looking at the
    // doorways.
    if (limit <= 0 || wanted.isEmpty()) return List.of();

    // Parallel arrays: left holds the chunk, right its squared distance; only the first kept
    // entries are used.
    long[] left = new long[wanted.size()];
    long[] right = new long[wanted.size()];
    int kept = 0;
    for (long chunk : wanted) {
      if (sent.contains(chunk)) continue;
      left[kept] = chunk;
      right[kept] = distanceSquared(chunk, doorways);
      kept++;
    }
    if (kept == 0) return List.of();

    Integer[] order = new Integer[kept];
    for (int i = 0; i < kept; i++) order[i] = i;
    // Sorting indexes keeps the two arrays paired; ties on distance fall back to z, then x, so the
    // order is deterministic.
    Arrays.sort(
        order,
        (a, b) -> {
          int distance = Long.compare(right[a], right[b]);
          if (distance != 0) return distance;
          int z = Integer.compare(ChunkCoverage.unpackZ(left[a]), ChunkCoverage.unpackZ(left[b]));
          if (z != 0) return z;
          return Integer.compare(ChunkCoverage.unpackX(left[a]), ChunkCoverage.unpackX(left[b]));
        });

    List<Long> chunks = new ArrayList<>(Math.min(limit, kept));
    for (int i = 0; i < kept && chunks.size() < limit; i++) {
      chunks.add(left[order[i]]);
    }
    return chunks;
  }

  static long distanceSquared(long chunk, long[] doorways) {
    // With no doorways every chunk scores 0, so the order rests on z then x alone.
    if (doorways.length == 0) return 0L;

    int x = ChunkCoverage.unpackX(chunk);
    int z = ChunkCoverage.unpackZ(chunk);
    long best = Long.MAX_VALUE;
    for (long doorway : doorways) {
      // Differences are taken as long so that squaring cannot overflow int.
      long dx = x - ChunkCoverage.unpackX(doorway);
      long dz = z - ChunkCoverage.unpackZ(doorway);
      best = Math.min(best, dx * dx + dz * dz);
    }
    return best;
  }

  /// One 64-bit fingerprint over both common CRC polynomials.
  public static long fingerprint(byte[] bytes) {
    CRC32C castagnoli = new CRC32C();
    castagnoli.update(bytes, 0, bytes.length);
    CRC32 ieee = new CRC32();
    ieee.update(bytes, 0, bytes.length);
    // CRC32C in the high 32 bits and CRC32 in the low 32; each value fits in 32 bits, so the two
    // halves never overlap.
    return (castagnoli.getValue() << 32) | ieee.getValue();
  }
}
