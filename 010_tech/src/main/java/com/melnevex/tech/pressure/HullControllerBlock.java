/*
 * One block class serves three pressure controllers: a Kind fixed at construction decides which
 * block entity it creates, which server ticker drives it, and what kind ordinal goes out when its
 * menu opens. Placing or removing the block reports the change to Hulls, so the hulls around it
 * look again. An airlock controller also passes its redstone input on to its entity whenever a
 * neighbour changes.
 */
package com.melnevex.tech.pressure;

import com.mojang.serialization.MapCodec;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

import org.jspecify.annotations.Nullable;

/**
 * The three controllers: a habitat, a decompression chamber and an airlock. One block class,
 * three kinds; the kind picks the block entity, its ticker and the menu it opens.
 */
public final class HullControllerBlock extends AbstractFurnaceBlock implements Hulls.PressureRated {

  /** The pressure rating of the controller block itself. */
  public static final double RATED_ATM = 80.0;

  /** Which kind of controller this is. */
  public enum Kind {
    /**
     * Declaration order matters, because openContainer writes the ordinal into the menu data, so
     * reordering the constants changes which kind that data names.
     */
    HABITAT("habitat_controller", "habitat"),
    CHAMBER("chamber_controller", "decompression_chamber"),
    AIRLOCK("airlock_controller", "airlock");

    private final String id;
    private final String deviceKind;

    Kind(String id, String deviceKind) {
      this.id = id;
      this.deviceKind = deviceKind;
    }

    /** The controller's id. */
    public String id() {
      return id;
    }

    public String deviceKind() {
      return deviceKind;
    }

    /**
     * The lowercase constant name: CHAMBER gives "chamber", which is neither its id nor its device
     * kind.
     */
    public String key() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  private final Kind kind;

  public HullControllerBlock(Kind kind, BlockBehaviour.Properties properties) {
    super(properties);
    this.kind = kind;
  }

  @Override
  protected MapCodec<HullControllerBlock> codec() {
    // The decoded properties do not carry the kind, so the codec rebuilds the block with this
    // instance's kind.
    return simpleCodec(properties -> new HullControllerBlock(kind, properties));
  }

  public Kind kind() {
    return kind;
  }

  /** Every controller carries the same rating. */
  @Override
  public double ratedAtm(BlockState state) {
    return RATED_ATM;
  }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    // The switch covers every Kind, so each controller gets the entity subclass that matches it.
    return switch (kind) {
      case HABITAT -> new HabitatBlockEntity(pos, state);
      case CHAMBER -> new ChamberBlockEntity(pos, state);
      case AIRLOCK -> new AirlockBlockEntity(pos, state);
    };
  }

  @Override
  protected void openContainer(Level level, BlockPos pos, Player player) {
    if (level.getBlockEntity(pos) instanceof HullControllerBlockEntity c) {
      // The menu's extra data is the block position followed by the kind ordinal, in that order.
      player.openMenu(c, (Consumer<RegistryFriendlyByteBuf>) buf -> {
        buf.writeBlockPos(pos);
        buf.writeVarInt(kind.ordinal());
      });
    }
  }

  @Override
  public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
    // Client levels get no ticker. The simulation runs only on the server, which is what lets the
    // tickers below cast the level to ServerLevel.
    if (level.isClientSide()) return null;
    return switch (kind) {
      // createTickerHelper yields a ticker only when the requested type is the entity type this
      // kind expects.
      case HABITAT -> createTickerHelper(type, PressureContent.HABITAT_ENTITY.get(),
        (l, p, s, t) -> t.serverTick((ServerLevel) l, s));
      case CHAMBER -> createTickerHelper(type, PressureContent.CHAMBER_ENTITY.get(),
        (l, p, s, t) -> t.serverTick((ServerLevel) l, s));
      case AIRLOCK -> createTickerHelper(type, PressureContent.AIRLOCK_ENTITY.get(),
        (l, p, s, t) -> t.serverTick((ServerLevel) l, s));
    };
  }

  // Any change to the shell makes the hulls around it look again.

  @Override
  protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
    super.onPlace(state, level, pos, old, moved);
    // Only the arrival of a different block counts as a shell change. A state change within the
    // same block does not make the hulls look again.
    if (!old.is(state.getBlock())) Hulls.changed(level, pos);
  }

  @Override
  protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
    super.affectNeighborsAfterRemoval(state, level, pos, moved);
    // Removal always counts as a change, moved or not.
    Hulls.changed(level, pos);
  }

  @Override
  protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, @Nullable Orientation orientation, boolean moved) {
    super.neighborChanged(state, level, pos, block, orientation, moved);
    // Only a server-side airlock reacts. It is told whether any neighbour powers it now, rechecked
    // on every neighbour update.
    if (kind == Kind.AIRLOCK && level instanceof ServerLevel && level.getBlockEntity(pos) instanceof AirlockBlockEntity lock) {
      lock.redstone(level.hasNeighborSignal(pos));
    }
  }

}
