package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;
import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.TagValueInput;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Promotes a placed machine to the next {@linkplain Tier tier} by swapping its block in place, keeping its
 * block-state properties and block-entity data.
 *
 * <p>Every property the new block shares with the old one is copied over. The new block is set first and its fresh
 * block entity then loads the old one's save, which is why the move is a save followed by a load. If that load fails,
 * the old block is put back.
 */
public final class TierUpgrade {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Why an upgrade did what it did. */
    public enum Result {
        UPGRADED,
        NOT_A_MACHINE,
        /** Already this tier, nothing to do. */
        SAME_TIER,
        /** The machine is already past this one; upgrades never move down. */
        ALREADY_PAST,
        /**
         * The target tier is more than one above the current one; the message reports the current
         * tier and the one it may go to.
         */
        SKIPS_TIERS,
        NO_SUCH_TIER,
        /** Already at the top. */
        TOP_TIER,
        /** Its rebuild is running; wait it out. */
        REBUILDING,
        NOT_ALLOWED,
        /** No matching kit was given, or none was found in the player's hands or inventory. */
        NO_KIT,
        FAILED;

        /**
         * Translation key for this result, such as "tier.melnevex_tech.upgrade.same_tier";
         * lower-cased with the root locale so it does not change with the system language.
         */
        public String key() {
            return "tier.melnevex_tech.upgrade." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * What an upgrade attempt amounts to, ready for the game to report.
     *
     * @param steps the number of tiers the block moved; 0 on any failure, so gameplay can ask if anything changed
     *              without matching on [result]
     */
    public record Outcome(Result result, @Nullable Tier from, @Nullable Tier kit, @Nullable Tier to, int steps) {

        public boolean upgraded() {
            return steps > 0;
        }

        /** The player-facing line for this outcome. */
        public Component message() {
            // A missing tier reads as 0, so a non-machine still yields a message with numbers
            // rather than a null argument.
            final int at = from == null ? 0 : from.number();
            final int next = at + 1;
            final int k = kit == null ? 0 : kit.number();
            return switch (result) {
                case UPGRADED -> Component.translatable(result.key(),
                      to == null ? Component.empty() : to.label());
                case SAME_TIER, ALREADY_PAST -> Component.translatable(result.key(), at, k);
                case SKIPS_TIERS -> Component.translatable(result.key(), at, next);
                case NO_SUCH_TIER, NO_KIT -> Component.translatable(result.key(), k);
                default -> Component.translatable(result.key());
            };
        }
    }

    private TierUpgrade() {
    }

    /**
     * Whether this state may move to [kit]: a tiered machine, one tier at a time, present in the family.
     * [UPGRADED] only on success.
     */
    public static Result check(BlockState state, Tier kit) {
        // Checks run in a fixed order, and the first one that fails gives the result, so a
        // same-tier kit reports SAME_TIER before any family lookup.
        if (!(state.getBlock() instanceof TieredBlock block)) {
            return Result.NOT_A_MACHINE;
        }
        final Tier at = block.tier();
        if (kit == at) {
            return Result.SAME_TIER;
        }
        if (!kit.isAbove(at)) {
            return Result.ALREADY_PAST;
        }
        // Only one step at a time: a machine at tier 2 accepts a tier 3 kit but refuses a tier 4
        // kit.
        if (kit.number() > at.number() + 1) {
            return Result.SKIPS_TIERS;
        }
        if (!block.tierFamily().has(kit)) {
            return Result.NO_SUCH_TIER;
        }
        return Result.UPGRADED;
    }

    /**
     * Raise the machine at [pos] to the tier [stack] is a kit for, if it may, one tier at a time. One kit is consumed
     * on success.
     */
    public static Outcome apply(ServerLevel level, BlockPos pos, @Nullable Player player, Direction face,
          ItemStack stack) {
        // Read before the swap, so the outcome can report where the machine started even when the
        // attempt fails.
        final Tier from = tierAt(level, pos);
        if (stack.isEmpty() || !(stack.getItem() instanceof TierKitItem kit)) {
            return new Outcome(Result.NO_KIT, from, null, from, 0);
        }
        final Result result = step(level, pos, player, face, kit.tier(), stack, true);
        if (result == Result.UPGRADED) {
            // The kit is taken only after the swap has succeeded, so a refused or failed upgrade
            // leaves the player's stack as it was.
            stack.consume(1, player);
            if (player instanceof ServerPlayer rebuilder) {
                TierFirsts.watch(level, pos, rebuilder);
            }
        }
        // The final tier is read from the world again rather than assumed, so a rolled-back
        // failure reports the old tier.
        return new Outcome(result, from, kit.tier(), tierAt(level, pos), result == Result.UPGRADED ? 1 : 0);
    }

    /**
     * Rebuild the machine at [pos] one tier at a time, drawing each kit from [player]'s hands and inventory, until the
     * next kit is not on them, a step fails, or the top is reached. Kits not used stay where they were.
     */
    public static Outcome applyAll(ServerLevel level, BlockPos pos, Player player, Direction face) {
        final Tier from = tierAt(level, pos);
        if (from == null) {
            return new Outcome(Result.NOT_A_MACHINE, null, null, null, 0);
        }
        int steps = 0;
        // Ends as the reason the climb stopped; once any step has succeeded, the outcome reports
        // UPGRADED and this is no longer used.
        Result last = Result.UPGRADED;
        Tier tried = null;
        while (true) {
            final Tier at = tierAt(level, pos);
            if (at == null) {
                last = Result.FAILED;
                break;
            }
            final Optional<Tier> next = at.next();
            if (next.isEmpty()) {
                last = Result.TOP_TIER;
                break;
            }
            tried = next.get();
            // A fresh lookup on each pass, since the previous kit stack may now be used up.
            final ItemStack kit = findKit(player, tried);
            if (kit.isEmpty()) {
                last = Result.NO_KIT;
                break;
            }
            // Rebuilds are not started per step here; if they were, the next step would see
            // REBUILDING and stop after one tier.
            final Result result = step(level, pos, player, face, tried, kit, false);
            if (result != Result.UPGRADED) {
                last = result;
                break;
            }
            kit.consume(1, player);
            steps++;
        }
        // A single rebuild covers the whole climb, started on the block entity of the final tier.
        if (steps > 0 && level.getBlockEntity(pos) instanceof TieredMachine machine) {
            machine.rebuild().start(level, pos);
        }
        if (steps > 0 && player instanceof ServerPlayer rebuilder) {
            TierFirsts.watch(level, pos, rebuilder);
        }
        return new Outcome(steps > 0 ? Result.UPGRADED : last, from, tried, tierAt(level, pos), steps);
    }

    /** The first kit for [tier] in [player]'s hands, then anywhere in their inventory, or empty. */
    public static ItemStack findKit(Player player, Tier tier) {
        final ItemStack main = player.getMainHandItem();
        final ItemStack off = player.getOffhandItem();
        for (ItemStack held : new ItemStack[]{main, off}) {
            if (held.getItem() instanceof TierKitItem kit && kit.tier() == tier) {
                return held;
            }
        }
        final var inventory = player.getInventory();
        // Hands are searched first, so a held kit is used before an identical one elsewhere; the
        // scan covers every inventory slot, hands included.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            final ItemStack stack = inventory.getItem(i);
            if (stack.getItem() instanceof TierKitItem kit && kit.tier() == tier) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    public static @Nullable Tier tierAt(ServerLevel level, BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof TieredBlock block ? block.tier() : null;
    }

    /**
     * One swap to [kit], without consuming anything: the kit is the caller's to take, once this says so. With
     * [startRebuild] the upgraded machine's rebuild is started here; batch climbs start it once at the end.
     */
    private static Result step(ServerLevel level, BlockPos pos, @Nullable Player player, Direction face, Tier kit,
          ItemStack stack, boolean startRebuild) {
        // An unloaded position would read as air and be swapped blindly, so it is refused here.
        if (!level.isLoaded(pos)) {
            return Result.FAILED;
        }
        final BlockState state = level.getBlockState(pos);
        final Result fits = check(state, kit);
        if (fits != Result.UPGRADED) {
            return fits;
        }
        if (player != null && (!player.mayUseItemAt(pos, face, stack) || !level.mayInteract(player, pos))) {
            return Result.NOT_ALLOWED;
        }
        final BlockEntity old = level.getBlockEntity(pos);
        // Checked after permissions, so a player with no rights is told NOT_ALLOWED rather than
        // that a rebuild is running.
        if (old instanceof TieredMachine machine && machine.rebuild().active()) {
            return Result.REBUILDING;
        }
        final TieredBlock tiered = (TieredBlock) state.getBlock();
        // check() has already confirmed the family has this tier, so orElseThrow is only reached
        // if the family's block lookup disagrees with has().
        final Block target = tiered.tierFamily().block(kit).orElseThrow().get();
        BlockState next = copyProperties(state, target.defaultBlockState());
        // Saved before setBlock, because replacing the block discards the old block entity.
        final CompoundTag saved = old == null ? null : old.saveWithoutMetadata(level.registryAccess());
        // Block update flags: notify neighbours and clients (3), plus flag 256.
        final int flags = 259;
        if (!level.setBlock(pos, next, flags)) {
            return Result.FAILED;
        }
        final BlockEntity fresh = level.getBlockEntity(pos);
        // If either side has no block entity, nothing is carried across and the swap still counts
        // as a success.
        if (saved != null && fresh != null) {
            try {
                load(fresh, saved, level);
            } catch (RuntimeException e) {
                LOGGER.error("Tier upgrade of {} at {} could not load its save into {}; putting the old block back",
                      state, pos, next, e);
                // On rollback the old state is put back and the same save is loaded into the new
                // block entity that comes with it.
                level.setBlock(pos, state, flags);
                final BlockEntity back = level.getBlockEntity(pos);
                if (back != null) {
                    load(back, saved, level);
                }
                return Result.FAILED;
            }
        }
        if (fresh != null) {
            fresh.setChanged();
        }
        // Menus opened on the replaced block entity may no longer be valid.
        closeStaleMenus(level);
        if (startRebuild && fresh instanceof TieredMachine machine) {
            machine.rebuild().start(level, pos);
        }
        return Result.UPGRADED;
    }

    /** Closes every open menu in the level that is no longer valid for its player, such as one on a swapped block. */
    private static void closeStaleMenus(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            // The player's own inventory menu is never closed; only other menus that fail
            // stillValid are.
            if (player.containerMenu != player.inventoryMenu && !player.containerMenu.stillValid(player)) {
                player.closeContainer();
            }
        }
    }

    private static void load(BlockEntity entity, CompoundTag saved, ServerLevel level) {
        // The collector is closed after loading, so any load problems it gathered are sent to the
        // log.
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(LOGGER)) {
            entity.loadWithComponents(TagValueInput.create(reporter, level.registryAccess(), saved));
        }
    }

    /** Copies every property [from] has onto [to], where [to] has the same property. */
    public static BlockState copyProperties(BlockState from, BlockState to) {
        // Properties the target lacks are dropped and the target keeps its defaults for the rest,
        // so facing can carry over while a state only the old block had does not.
        for (Property<?> property : from.getProperties()) {
            if (to.hasProperty(property)) {
                to = copy(from, to, property);
            }
        }
        return to;
    }

    /** Type-capture copy for one property; a fresh method so the wildcard property can be named as a type. */
    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }
}
