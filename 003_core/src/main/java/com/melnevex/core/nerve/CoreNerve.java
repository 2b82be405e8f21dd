/*
 * Connects the nerve system to the game through static handlers on the mod's event bus.
 * Registration adds two boolean world rules, the nerve kinds and the test functions. A per-player
 * server tick calls NerveSystem on staggered intervals, and login, dimension change and respawn
 * resync the player's state. Eating a tagged meal or being hit by a hostile mob in the dark issues
 * changes, and while a player is overwhelmed, attacks and item use are refused. Player state lives
 * in NerveSystem, and these handlers only decide when to call it.
 */
package com.melnevex.core.nerve;

import com.melnevex.core.condition.Origin;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "melnevex_core")
public final class CoreNerve {
    private CoreNerve() {}

    /** Whether the nerve strain runs in this world (on by default). */
    public static final GameRule<Boolean> MIND_STRAIN = new GameRule<>(
            GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
            GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, true, FeatureFlagSet.of());
    /** Whether the nerve system applies between players (off by default). */
    public static final GameRule<Boolean> MIND_PVP = new GameRule<>(
            GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
            GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, false, FeatureFlagSet.of());

    /** A warm meal -- anything tagged `melnevex_core:warm_meals`. */
    public static final TagKey<Item> WARM_MEALS = TagKey.create(Registries.ITEM,
            NerveKinds.id("warm_meals"));

    // The built-in sources issued by the handlers below.
    public static final Identifier WARM_MEAL = NerveKinds.id("warm_meal");
    public static final Identifier HURT_IN_DARK = NerveKinds.id("hurt_in_dark");

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Each supplier returns the same static instance, so the later `get(MIND_STRAIN)` and
        // `get(MIND_PVP)` lookups refer to exactly the registered rule objects.
        event.register(Registries.GAME_RULE, NerveKinds.id("mind_strain"), () -> MIND_STRAIN);
        event.register(Registries.GAME_RULE, NerveKinds.id("mind_pvp"), () -> MIND_PVP);
        NerveKinds.register(event);
        NerveGameTests.registerFunctions(event);
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        NerveGameTests.register(event);
    }

    /** Does this world's minds run the strain? */
    public static boolean strain(ServerLevel level) {
        // Reads the per-world rule, which is true unless changed with the game rule command.
        return level.getGameRules().get(MIND_STRAIN);
    }

    /** Does this world's minds apply between players? */
    public static boolean pvp(ServerLevel level) {
        return level.getGameRules().get(MIND_PVP);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        // Only server-side players go on; every other ticking entity, and any client copy, returns
        // at once.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Offset by entity id so players don't all tick on the same game tick.
        long at = player.level().getGameTime() + player.getId();
        // For example, at game time 1000 a player with id 20 gives 1020, which is a multiple of
        // 20, so the slow tick runs and runs again at 1040. The steady step runs at every multiple
        // of 5, but only while overwhelmed.
        if (at % 20 == 0) NerveSystem.tick(player);
        // While overwhelmed, recovery steps every 5 ticks.
        if (at % 5 == 0 && NerveSystem.overwhelmed(player)) NerveSystem.steadyTick(player, 5);
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The state is sent again to the client on login, since the client has no copy yet.
        if (event.getEntity() instanceof ServerPlayer player) NerveSystem.resync(player);
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) NerveSystem.resync(player);
    }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Leaving the End through its exit portal recreates the player without a death, so the
        // state is only resynced; any other respawn goes through `respawned`.
        if (event.isEndConquered()) NerveSystem.resync(player);
        else NerveSystem.respawned(player);
    }

    /** Eating a warm meal issues a restoring `warm_meal` change. */
    @SubscribeEvent
    public static void ate(LivingEntityUseItemEvent.Finish event) {
        // Fires only when a use has finished, so a meal that is started and then interrupted
        // issues nothing.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack meal = event.getItem();
        if (!meal.is(WARM_MEALS)) return;
        // The fixed size of 10 is applied as a restore, with the meal's name in the label and the
        // stack as its origin.
        NerveSystem.change(player, WARM_MEAL, 10.0F,
                NerveSources.text("warm_meal", meal.getHoverName()),
                Origin.item(meal, player), NerveSystem.Mode.RESTORE);
    }

    /**
     * Being hurt by a hostile mob at light level 3 or below issues `hurt_in_dark`, at most
     * once every 100 ticks.
     */
    @SubscribeEvent
    public static void hurt(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getInflictedDamage() <= 0.0F) return;          // hits that land, not i-frame no-ops
        // `getEntity()` is the responsible entity rather than the direct one, so an arrow from a
        // hostile shooter still counts as that mob's hit.
        if (!(event.getSource().getEntity() instanceof Mob mob)) return;
        if (!(mob instanceof Enemy)) return;
        // The cooldown stamp `hurtAt` lives on the player's nerve state, which is shared with
        // NerveSystem.
        NerveState s = NerveSystem.state(player);
        long now = player.level().getGameTime();
        if (now - s.hurtAt < 100L) return;                       // cooldown since the last issue
        if (NerveSources.light(player) > 3) return;
        // The stamp is set only after every check has passed, so a hit in the light does not start
        // the cooldown. With `hurtAt` at 500, a hit at 580 is skipped (80 < 100), and a dark hit
        // at 600 issues the change and moves the stamp to 600.
        s.hurtAt = now;
        NerveSystem.change(player, HURT_IN_DARK, 1.0F,
                NerveSources.text("hurt_in_dark", mob.getDisplayName()),
                Origin.of(mob, player), NerveSystem.Mode.ATTACK);
    }

    // An overwhelmed player can't attack, use items, or use items on blocks.
    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        // Cancelling stops the attack before any damage is dealt.
        if (NerveSystem.overwhelmed(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (NerveSystem.overwhelmed(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void useItemOnBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the item half of the interaction is denied, and the event is not cancelled, so the
        // block's own use still follows its normal result.
        if (NerveSystem.overwhelmed(event.getEntity())) event.setUseItem(TriState.FALSE);
    }

    @SubscribeEvent
    public static void startUsing(LivingEntityUseItemEvent.Start event) {
        // This event fires for any living entity, hence the player check. Cancelling it stops a
        // held use, such as eating or drawing a bow, from starting.
        if (event.getEntity() instanceof Player player && NerveSystem.overwhelmed(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        NerveCommand.register(event);
    }
}
