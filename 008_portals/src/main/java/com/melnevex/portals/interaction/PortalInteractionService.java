package com.melnevex.portals.interaction;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.net.PortalInteractPayload;
import com.melnevex.portals.net.PortalNetwork;
import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;

/**
 * Server-side executor for {@link PortalInteractPayload}: a click aimed through a portal,
 * applied to the partner endpoint's dimension as if the player had reached through the surface.
 *
 * <p><b>Trust model.</b> The player's eye and look direction are taken from the
 * {@link ServerPlayer}, the surface crossed from the server-side portal registry, and the
 * interaction range from the server's own attribute (with {@link #REACH_SLACK} of tolerance).
 * A target in another dimension, behind a closed endpoint, off the look direction or beyond
 * reach is dropped without side effect.
 *
 * <p><b>Block breaking.</b> Creative breaks instantly on the first destroy action. Otherwise the
 * break is tracked server-side and the block is broken on the tick its accumulated destroy
 * progress reaches one; the client only reports intent. Remote break state is discarded on
 * abort, once the target is gone, and when the player or level disappears.
 *
 * <p><b>Container anchoring.</b> When a remote click changes the player's open menu, the target
 * is recorded in {@link PortalMenuAnchors}; the record is dropped once the player is back on the
 * inventory menu or logs out.
 */
public final class PortalInteractionService implements PortalNetwork.InteractionSink {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Flat allowance added to the reach remaining beyond the portal surface when checking the
     * distance to a block target.
     */
    private static final double REACH_SLACK = 1.5;

    /**
     * Minimum cosine between the mapped look direction and the direction to a block target, so
     * the target must lie close to where the player is actually looking.
     */
    private static final double MIN_APPROACH_COS = 0.9;

    /** Interaction packets accepted per player per second. */
    private static final int ACTIONS_PER_SECOND = 20;

    /** One in-flight remote break, keyed by player UUID. */
    private record RemoteBreak(BlockPos pos, ResourceKey<Level> dimension, int startTick) {}

    /**
     * Everything a remote click needs, resolved once. A non-null {@code entity} makes the click
     * an entity interaction.
     */
    private record Resolved(ServerLevel destinationLevel, PortalEndpoint source, PortalEndpoint destination,
                            Entity entity, Vec3d hitPoint) {}

    private final Map<UUID, RemoteBreak> breaks = new HashMap<>();
    private final Map<UUID, int[]> budget = new HashMap<>();

    public PortalInteractionService(PortalNetwork network) {
        // Registering in the constructor makes this instance the network's interaction sink as
        // soon as it is built.
        network.setInteractionSink(this);
    }

    @Override
    public void onPortalInteract(ServerPlayer player, PortalInteractPayload payload) {
        // The budget is checked before any resolution work, so rejected packets cost only a map
        // lookup.
        if (!withinBudget(player)) {
            return;
        }

        Resolved resolved = resolve(player, payload);
        if (resolved == null) {
            // An abort needs no resolved target: it only ends this player's own tracked break.
            if (payload.action() == PortalInteractPayload.Action.ABORT_DESTROY) {
                abort(player);
            }
            return;
        }

        switch (payload.action()) {
            case START_DESTROY, CONTINUE_DESTROY -> startBreak(player, resolved, payload);
            case ABORT_DESTROY -> abort(player);
            case USE_ITEM_ON -> {
                // Captured before the click so pinRemoteMenu can detect by identity whether a new
                // menu was opened.
                AbstractContainerMenu before = player.containerMenu;
                useOn(player, resolved, payload);
                pinRemoteMenu(player, before, resolved, payload);
            }
            case ATTACK_ENTITY -> attack(player, resolved);
            case USE_ENTITY -> {
                AbstractContainerMenu before = player.containerMenu;
                useEntityOn(player, resolved, payload);
                pinRemoteMenu(player, before, resolved, payload);
            }
        }
    }

    /**
     * The anchor sweep runs every tick, even when no break is active.
     */
    public void onServerTick(MinecraftServer server) {
        sweepRemoteMenus(server);
        if (breaks.isEmpty()) {
            return;
        }

        int now = server.getTickCount();
        // Iterate over a snapshot because entries are removed inside the loop. Removing from the
        // live HashMap while iterating it would throw ConcurrentModificationException.
        for (var entry : List.copyOf(breaks.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            RemoteBreak remote = entry.getValue();
            if (player == null) {
                breaks.remove(entry.getKey());
                continue;
            }
            ServerLevel level = server.getLevel(remote.dimension());
            if (level == null) {
                breaks.remove(entry.getKey());
                continue;
            }

            BlockState state = level.getBlockState(remote.pos());
            // Once the target turns to air, by any means, the break is dropped rather than left
            // waiting.
            if (state.isAir()) {
                breaks.remove(entry.getKey());
                continue;
            }

            // Per-tick destroy progress times the ticks elapsed since the start, counting the
            // start tick itself. For example, 0.25 per tick with a start at tick 100 gives 0.25 *
            // 4 = 1.0 at tick 103, so the block breaks then. Progress is recomputed every tick
            // from the current state and held tool, so changing tools mid-break rescales the whole
            // elapsed time.
            float progress = state.getDestroyProgress(player, level, remote.pos())
                * (now - remote.startTick() + 1);
            if (progress >= 1.0f) {
                breaks.remove(entry.getKey());
                breakBlock(player, level, remote.pos());
            }
        }
    }

    /**
     * Clears every per-player record so a reconnecting player starts with no break, a fresh budget
     * and no anchor.
     */
    public void onPlayerLogout(ServerPlayer player) {
        breaks.remove(player.getUUID());
        budget.remove(player.getUUID());
        PortalMenuAnchors.forget(player.getUUID());
    }

    /**
     * Drops all state for every player, including the shared anchor registry.
     */
    public void reset() {
        breaks.clear();
        budget.clear();
        PortalMenuAnchors.clear();
    }

    /**
     * Validates a click against the portal it names and resolves the endpoints it refers to.
     * Returns null if either endpoint is missing or closed, the player is not in the source
     * dimension, the look ray does not cross the source surface within reach, or the target
     * is out of reach or off the look direction on the destination side.
     */
    private Resolved resolve(ServerPlayer player, PortalInteractPayload payload) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return null;
        }

        PortalRegistry registry = server.getDataStorage()
            .computeIfAbsent(PortalWorldData.TYPE)
            .portals();
        PortalEndpoint source = registry.get(payload.portal()).orElse(null);
        if (source == null || !source.open()) {
            return null;
        }

        PortalEndpoint destination = registry.partnerOf(payload.portal()).orElse(null);
        if (destination == null || !destination.open()) {
            return null;
        }
        if (!player.level().dimension().equals(source.dimension())) {
            return null;
        }
        ServerLevel destinationLevel = server.getLevel(destination.dimension());
        if (destinationLevel == null) {
            return null;
        }

        // Reach is measured along the ray actually travelled, and only the remainder beyond the
        // surface is spent on the destination side.
        double reach = payload.targetsEntity() ? player.entityInteractionRange() : player.blockInteractionRange();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);
        Vec3d eyePoint = Vec3d.of(eye);
        Optional<PortalCrossingDetector.Hit> crossing = PortalCrossingDetector.detect(
            source.frame(),
            eyePoint,
            eyePoint.add(Vec3d.of(look).scale(reach)),
            0.06d
        );
        if (crossing.isEmpty()) {
            return null;
        }
        double travelled = crossing.get().entryPosition().subtract(eyePoint).length();
        // Clamped at zero so a crossing at the very edge of reach leaves no negative budget on the
        // far side.
        double remaining = Math.max(0.0d, reach - travelled);

        PortalTransform transform = PortalTransform.between(source.frame(), destination.frame());
        Vec3d mappedEye = transform.mapPosition(eyePoint);
        Vec3d mappedLook = transform.mapLook(Vec3d.of(look));
        // This carries no entity and no hit point. Block clicks return it unchanged, and entity
        // clicks replace it with a filled copy.
        Resolved mapped = new Resolved(destinationLevel, source, destination, null, null);

        if (payload.targetsEntity()) {
            return resolveEntity(mapped, payload, mappedEye, mappedLook, travelled, remaining);
        }

        BlockPos pos = payload.pos();
        // Distance and direction are measured to the block centre. For example, pos (3, 64, -2)
        // gives (3.5, 64.5, -1.5).
        Vec3d target = new Vec3d(pos.getX() + 0.5d, pos.getY() + 0.5d, pos.getZ() + 0.5d);
        Vec3d offset = target.subtract(mappedEye);
        // REACH_SLACK covers the gap between the block centre and the nearest face the player may
        // actually aim at.
        if (offset.length() > remaining + REACH_SLACK) {
            return null;
        }
        // The direction test is skipped when the centre practically coincides with the mapped eye,
        // since normalizing a near-zero offset has no meaningful direction.
        if (offset.length() > 1.0e-4 && mappedLook.dot(offset.normalize()) < MIN_APPROACH_COS) {
            return null;
        }

        return mapped;
    }

    /**
     * Checks an entity click against the destination side of the surface. The aim ray is
     * re-cast in the destination dimension beyond the surface, so the entity must lie on the
     * remaining reach of that ray; otherwise nothing is resolved.
     */
    private Resolved resolveEntity(
        Resolved mapped,
        PortalInteractPayload payload,
        Vec3d mappedEye,
        Vec3d mappedLook,
        double travelled,
        double remaining
    ) {
        Entity target = mapped.destinationLevel().getEntity(payload.entity());
        if (target == null || target.isRemoved() || !target.isAlive()) {
            return null;
        }

        // The ray starts where the look crosses the destination surface.
        Vec3 from = mappedEye.add(mappedLook.scale(travelled)).toMinecraft();
        Vec3 to = from.add(mappedLook.scale(remaining).toMinecraft());
        // Inflating by the pick radius lets entities whose pick radius is larger than their hitbox
        // be hit at their edges.
        AABB bounds = target.getBoundingBox().inflate(target.getPickRadius());
        Optional<Vec3> clip = bounds.clip(from, to);
        if (clip.isEmpty()) {
            return null;
        }

        // The hit point is in destination-level world coordinates. useEntityOn converts it to be
        // relative to the entity.
        return new Resolved(mapped.destinationLevel(), mapped.source(), mapped.destination(), target, Vec3d.of(clip.get()));
    }

    private boolean withinBudget(ServerPlayer player) {
        // The budget window is the player's own tick count in 20-tick buckets. For example, ticks
        // 20 to 39 share window 1 and tick 40 opens window 2. This is a fixed window, not a
        // sliding one, so up to 40 packets can pass across a window boundary.
        int second = player.tickCount / 20;
        // The -1 window cannot equal any real window, so the first packet always resets the
        // counter.
        int[] state = budget.computeIfAbsent(player.getUUID(), id -> new int[] {-1, 0});
        if (state[0] != second) {
            state[0] = second;
            state[1] = 0;
        }
        // Every packet counts against the budget, including rejected ones. The 21st packet in a
        // window and all later ones return false until the window changes.
        return ++state[1] <= ACTIONS_PER_SECOND;
    }

    private void startBreak(ServerPlayer player, Resolved resolved, PortalInteractPayload payload) {
        RemoteBreak existing = breaks.get(player.getUUID());
        if (existing != null
            && existing.pos().equals(payload.pos())
            && existing.dimension().equals(resolved.destinationLevel().dimension())) {
            // The client streams the held intent while a button stays down; only the first
            // packet starts the clock.
            return;
        }
        // Any different target, or the same position in another dimension, cancels the running
        // break before permission is checked. A refused click therefore still ends the previous
        // break.
        abort(player);

        if (!resolved.destinationLevel().mayInteract(player, payload.pos())) {
            return;
        }

        // Creative breaks immediately and never enters the tracked map.
        if (player.gameMode.getGameModeForPlayer() == GameType.CREATIVE) {
            breakBlock(player, resolved.destinationLevel(), payload.pos());
            return;
        }

        // The start tick uses the same server tick counter that onServerTick reads as now, so the
        // elapsed count starts at one on the first sweep.
        breaks.put(player.getUUID(), new RemoteBreak(
            payload.pos(), resolved.destinationLevel().dimension(), player.level().getServer().getTickCount()));
    }

    private void abort(ServerPlayer player) {
        breaks.remove(player.getUUID());
    }

    /**
     * Melee against an entity in the destination dimension. Spectators, disabled items and
     * items that cannot attack are refused, as are the player itself, item entities, experience
     * orbs and non-attackable arrows; otherwise {@link ServerPlayer#attack} handles the hit.
     */
    private void attack(ServerPlayer player, Resolved resolved) {
        Entity target = resolved.entity();
        ItemStack weapon = player.getMainHandItem();
        if (player.isSpectator()
            || !weapon.isItemEnabled(resolved.destinationLevel().enabledFeatures())
            || player.cannotAttackWithItem(weapon, 5)) {
            return;
        }
        if (target == player || target instanceof ItemEntity || target instanceof ExperienceOrb) {
            return;
        }
        if (target instanceof AbstractArrow arrow && !arrow.isAttackable()) {
            return;
        }
        player.resetLastActionTime();
        player.attack(target);
    }

    private void useEntityOn(ServerPlayer player, Resolved resolved, PortalInteractPayload payload) {
        Entity target = resolved.entity();
        ServerLevel level = resolved.destinationLevel();
        if (!level.getWorldBorder().isWithinBounds(target.blockPosition())) {
            return;
        }

        InteractionHand hand = payload.hand();
        ItemStack tool = player.getItemInHand(hand);
        if (!tool.isItemEnabled(level.enabledFeatures())) {
            return;
        }

        player.resetLastActionTime();
        // interactOn expects the click location relative to the entity's position, not in world
        // coordinates.
        Vec3 location = resolved.hitPoint().toMinecraft().subtract(target.position());
        if (player.interactOn(target, hand, location) instanceof InteractionResult.Success success) {
            // The copy records the stack as it was after the interaction returned, independent of
            // later changes to the held stack.
            ItemStack awarded = success.wasItemInteraction() ? tool.copy() : ItemStack.EMPTY;
            CriteriaTriggers.PLAYER_INTERACTED_WITH_ENTITY.trigger(player, awarded, target);
        }
    }

    /**
     * Records what a remote click just opened in {@link PortalMenuAnchors}. Called for every
     * click that can open containers; it acts only when the menu actually changed, so a plain
     * right-click costs one comparison.
     */
    private void pinRemoteMenu(ServerPlayer player, AbstractContainerMenu before, Resolved resolved, PortalInteractPayload payload) {
        // Reference comparison: reopening an equal but new menu object still counts as a change.
        if (player.containerMenu == before) {
            return;
        }
        // Entity clicks anchor to the entity UUID and block clicks to the block position.
        if (resolved.entity() != null) {
            PortalMenuAnchors.pinEntity(player.getUUID(), resolved.entity().getUUID());
        } else {
            PortalMenuAnchors.pinBlock(player.getUUID(), payload.pos());
        }
    }

    /**
     * Forgets the anchor of every player who is back on the inventory menu. Cheap while
     * nothing is registered.
     */
    private void sweepRemoteMenus(MinecraftServer server) {
        if (PortalMenuAnchors.isEmpty()) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Back on the inventory menu means any remote container has closed, so its anchor can
            // go.
            if (player.containerMenu == player.inventoryMenu) {
                PortalMenuAnchors.forget(player.getUUID());
            }
        }
    }

    /**
     * Breaks a block in another level through the player's own game mode, so the regular
     * destroy logic of {@link ServerPlayerGameMode#destroyBlock} applies.
     */
    private void breakBlock(ServerPlayer player, ServerLevel level, BlockPos pos) {
        ServerPlayerGameMode mode = player.gameMode;
        // The player's own level, captured so it can be restored afterwards.
        ServerLevel previous = player.level();
        // Point the game mode at the destination level for the duration of the break, then
        // restore the player's own level.
        mode.setLevel(level);
        // finally restores the game mode's level even if destroyBlock throws. Otherwise later
        // breaks by this player would act on the destination level.
        try {
            mode.destroyBlock(pos);
        } finally {
            mode.setLevel(previous);
        }
    }

    private void useOn(ServerPlayer player, Resolved resolved, PortalInteractPayload payload) {
        ServerLevel level = resolved.destinationLevel();
        BlockHitResult hit = new BlockHitResult(payload.location().toMinecraft(), payload.face(), payload.pos(), false);

        InteractionHand hand = payload.hand();
        ItemStack itemStack = player.getItemInHand(hand);
        BlockPos pos = hit.getBlockPos();
        // The reported hit location must lie within one block of the target's centre on every
        // axis, with a tiny tolerance for rounding. Otherwise the click is dropped.
        Vec3 fromCenter = hit.getLocation().subtract(Vec3.atCenterOf(pos));
        if (!(Math.abs(fromCenter.x()) < 1.0000001d
            && Math.abs(fromCenter.y()) < 1.0000001d
            && Math.abs(fromCenter.z()) < 1.0000001d)) {
            return;
        }
        if (!level.mayInteract(player, pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (!itemStack.isItemEnabled(level.enabledFeatures()) || !state.getBlock().isEnabled(level.enabledFeatures())) {
            return;
        }

        // Reach was already validated in resolve().
        player.resetLastActionTime();

        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, hand, pos, hit);
        if (event.isCanceled()) {
            return;
        }
        if (player.isSpectator()) {
            MenuProvider menuProvider = state.getMenuProvider(level, pos);
            if (menuProvider != null) {
                player.openMenu(menuProvider);
            }
            return;
        }

        UseOnContext context = new UseOnContext(level, player, hand, itemStack, hit);
        // Only an explicit FALSE from the event skips the item's first-use hook. DEFAULT and TRUE
        // both run it.
        if (event.getUseItem() != TriState.FALSE) {
            InteractionResult first = itemStack.onItemUseFirst(context);
            if (first != InteractionResult.PASS) {
                return;
            }
        }

        boolean handsFull = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        // Sneaking with something in either hand suppresses the block's own use unless both held
        // stacks allow sneak bypass.
        boolean suppressUsingBlock = player.isSecondaryUseActive() && handsFull
            && (!player.getMainHandItem().doesSneakBypassUse(level, pos, player)
                || !player.getOffhandItem().doesSneakBypassUse(level, pos, player));
        // Copied before any use so the advancement triggers see the stack as it was before being
        // consumed or transformed.
        ItemStack usedItemStack = itemStack.copy();

        if (event.getUseBlock() == TriState.TRUE
            || (event.getUseBlock() == TriState.DEFAULT && !suppressUsingBlock)) {
            InteractionResult itemUse = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (itemUse.consumesAction()) {
                CriteriaTriggers.ITEM_USED_ON_BLOCK.trigger(player, pos, usedItemStack);
                return;
            }
            // The empty-hand fallback applies only to the main hand, so an off-hand click cannot
            // trigger the block's plain use.
            if (itemUse instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                InteractionResult use = state.useWithoutItem(level, player, hit);
                if (use.consumesAction()) {
                    CriteriaTriggers.DEFAULT_BLOCK_USE.trigger(player, pos);
                    return;
                }
            }
        }

        // Otherwise the held item acts on the block itself.
        if (event.getUseItem() == TriState.TRUE
            || (!itemStack.isEmpty() && !player.getCooldowns().isOnCooldown(itemStack))) {
            // TRUE is handled by the outer condition. This check guards the case where the stack
            // is usable but the event forbids item use.
            if (event.getUseItem() == TriState.FALSE) {
                return;
            }

            InteractionResult result;
            if (player.hasInfiniteMaterials()) {
                // With infinite materials the stack count is restored after use, so the item is
                // not consumed.
                int count = itemStack.getCount();
                result = itemStack.useOn(context);
                itemStack.setCount(count);
            } else {
                result = itemStack.useOn(context);
                if (result instanceof InteractionResult.Success success) {
                    // When the success names no transformed item, the current hand content is
                    // used, which may already differ from itemStack.
                    ItemStack transformed = Objects.requireNonNullElseGet(
                        success.heldItemTransformedTo(),
                        () -> player.getItemInHand(hand)
                    );
                    // Written back only when the reference changed, so an in-place mutated stack
                    // is left as is.
                    if (transformed != itemStack) {
                        player.setItemInHand(hand, transformed);
                    }
                }
            }

            if (result.consumesAction()) {
                CriteriaTriggers.ITEM_USED_ON_BLOCK.trigger(player, pos, usedItemStack);
            }
        }
    }
}
