package com.melnevex.tech.computer.bus;

import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridKind;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.logistics.PipeSide;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The data network a block belongs to: the connected component of data cables, and the device blocks plugged into it.
 */
public final class DataNetwork {
  /** Data cables joining their own kind. */
  public static final GridKind DATA_CABLES = new GridKind("data_cables", s -> s.getBlock() instanceof DataCableBlock,
      GridKind.JoinRule.ALWAYS, 256);
  /** Ticks a network's plug list is reused before it is walked again. */
  private static final int REFRESH_TICKS = 100;

  private DataNetwork() {}

  /** A plug into the network: the device block next to a cable span, and the cable-side face that reaches it. */
  public record Plug(BlockPos pos, Direction face) {}

  /** A network's plugs and the game tick they were found in. */
  private record Plugs(List<Plug> list, long builtAt) {}

  /**
   * Weak keys let a discarded grid's plug list be collected; the map is unsynchronised, so callers
   * must stay on one thread.
   */
  private static final Map<Grid, Plugs> CACHE = new WeakHashMap<>();

  /** The network a cable position belongs to, or null if that position is not a data cable segment. */
  public static @Nullable Grid at(ServerLevel level, BlockPos pos) {
    return GridManager.of(level).get(DATA_CABLES, pos);
  }

  /** The plugs on a network, cached for {@link #REFRESH_TICKS} ticks. */
  public static List<Plug> plugs(ServerLevel level, Grid grid) {
    long now = level.getGameTime();
    Plugs cached = CACHE.get(grid);
    // A cached list younger than REFRESH_TICKS is returned even if cables changed meanwhile, so
    // new plugs can take up to 100 ticks to appear.
    if (cached != null && now - cached.builtAt() < REFRESH_TICKS) return cached.list();
    List<Plug> found = new ArrayList<>();
    BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
    LongIterator it = grid.nodes().iterator();
    while (it.hasNext()) {
      at.set(it.nextLong());
      BlockState cable = level.getBlockState(at);
      // Nodes whose block is no longer a data cable are skipped instead of failing on the missing
      // side properties.
      if (!(cable.getBlock() instanceof DataCableBlock)) continue;
      for (Direction d : Direction.values())
        if (cable.getValue(DataCableBlock.SIDES.get(d)) == PipeSide.BLOCK) found.add(new Plug(at.relative(d), d.getOpposite()));
    }
    // The cached list is immutable, so callers sharing it cannot alter it.
    List<Plug> list = List.copyOf(found);
    CACHE.put(grid, new Plugs(list, now));
    return list;
  }

  /** Every device plugged into the network, each once. */
  public static List<Device> devices(ServerLevel level, Grid grid) {
    List<Device> out = new ArrayList<>();
    for (var f : found(level, grid)) out.add(f.device());
    return out;
  }

  /** A plugged device and the block position it was found at. */
  public record Found(Device device, BlockPos pos) {}

  /**
   * Every plugged device, each once, with the block it sits in. Plugs in unloaded parts of the level are skipped.
   */
  public static List<Found> found(ServerLevel level, Grid grid) {
    List<Found> out = new ArrayList<>();
    for (Plug plug : plugs(level, grid)) {
      if (!level.isLoaded(plug.pos())) continue;
      Device d = level.getCapability(DeviceCapabilities.DEVICE, plug.pos(), plug.face());
      if (d == null) continue;
      boolean seen = false;
      for (var f : out)
        if (f.device() == d || f.device().equals(d)) seen = true;
      // The mutable position is copied so the stored position stays fixed.
      if (!seen) out.add(new Found(d, plug.pos().immutable()));
    }
    return out;
  }
}
