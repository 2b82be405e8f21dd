/*
 * Game tests that run the condition and resistance code on a live server, each against a test
 * player and usually a pig as the source. Registration happens in two steps: install adds the test
 * functions and a listener, and that listener's register method registers the tests and the Venom
 * resist rule when the game-test event fires. Most cases wait until the pig is visible, then raise
 * the player's Toxin resistance and apply Venom or Poison. They then check the returned Condition,
 * the stored list of blocked and ended entries, and any ResistedEvent posted for that player. Each
 * case removes its listener and player when its body finishes.
 */
package com.melnevex.core.condition;

import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.core.resist.ResistRules;
import com.melnevex.core.resist.Resistances;
import com.melnevex.core.resist.ResistedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Game tests for resisting conditions in the real server. Blocking Venom I must leave a queryable trace. */
final class ConditionResistGameTests {
    /**
     * Vanilla's "empty" structure; none of these cases builds anything, they only spawn the player
     * and a pig.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /**
     * Maps each test name to its method under the melnevex_core namespace, and is attached to the
     * mod bus in install.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");

    /** A test-only toxin condition, distinct from vanilla Poison. */
    static final Identifier VENOM = id("gametest_venom");
    /**
     * Vanilla Poison's effect id, used as the key for the blocked-effect entry that blockedList
     * searches for.
     */
    private static final Identifier POISON = Identifier.withDefaultNamespace("poison");

    /**
     * Each name here must match a FUNCTIONS key, because register builds the test and its function
     * key from the same id(name).
     */
    private static final String[] TESTS = {
            "resist_blocks_condition", "resist_shortens_condition", "resist_self_given", "resist_blocked_list"
    };

    static {
        // The key registered here is the one register later looks up through
        // ResourceKey.create(Registries.TEST_FUNCTION, id(name)).
        FUNCTIONS.register("resist_blocks_condition", () -> ConditionResistGameTests::blocksCondition);
        FUNCTIONS.register("resist_shortens_condition", () -> ConditionResistGameTests::shortensCondition);
        FUNCTIONS.register("resist_self_given", () -> ConditionResistGameTests::selfGiven);
        FUNCTIONS.register("resist_blocked_list", () -> ConditionResistGameTests::blockedList);
    }

    private ConditionResistGameTests() {
    }

    /**
     * Both calls are needed: without FUNCTIONS on the bus the function keys resolve to nothing,
     * and without the listener no test or Venom rule is registered.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(ConditionResistGameTests::register);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    /**
     * Runs once per RegisterGameTestsEvent. It registers every test named in TESTS, plus the Venom
     * resist rule that the tests depend on.
     */
    private static void register(RegisterGameTestsEvent event) {
        // AllOf with no members is an environment that sets nothing up. All four tests share it.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("condition_resist"), new TestEnvironmentDefinition.AllOf());
        for (String name : TESTS) {
            // In vanilla TestData, 100 is the tick limit and 0 the setup ticks. true marks the
            // test as required.
            TestData<Holder<TestEnvironmentDefinition<?>>> data =
                    new TestData<>(environment, EMPTY_STRUCTURE, 100, 0, true, Rotation.NONE);
            event.registerTest(id(name), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
        }
        // Venom is a Toxin ailment; its stage II is checked below as strength 70.
        ResistRules.registerCondition(VENOM, ResistRule.of(ResistKind.TOXIN, 60.0));
    }

    /** Toxin 62 blocks Venom I and leaves it queryable as *blocked*, not merely logged. */
    private static void blocksCondition(GameTestHelper helper) {
        // The listener is registered only inside the afterVisible body, so any event posted before
        // the pig appears is not counted.
        ServerPlayer player = ConditionGameTests.player(helper, "immune");
        Pig pig = helper.spawn(EntityTypes.PIG, new BlockPos(1, 1, 1));
        afterVisible(helper, pig, () -> {
            Listener listener = listen(player);
            List<ResistedEvent> seen = listener.seen;
            try {
                // 62 is at least Venom I's strength of 60, so this apply is expected to be blocked
                // outright.
                setResistance(helper, player, ResistKind.TOXIN, 62.0);
                long now = helper.getLevel().getGameTime();
                Optional<Condition> first = Conditions.apply(
                        player, Condition.of(VENOM, Polarity.BANE, Origin.of(pig, player), now, 200));
                // blocked on the attempt itself
                helper.assertTrue(first.isEmpty() && !Conditions.has(player, VENOM),
                        "Venom I landed through Toxin 62: " + first);
                // The event reports level 0 for Venom I, but the stored blocked entry is checked
                // as level 1 a few lines down. The tests expect these two numbering schemes to
                // differ.
                helper.assertTrue(seen.size() == 1
                        && seen.getFirst().getResult().blocked()
                        && seen.getFirst().getSource() == pig
                        && seen.getFirst().getAilment().equals(VENOM)
                        && seen.getFirst().getLevel() == 0,
                        "blocking Venom I posted " + describe(seen));

                // What you were shielded from is queryable — as something you escaped, not
                // as something that happened and ended.
                ConditionList list = ConditionData.get(player);
                // now is still the tick when the block happened, so blockedAt(now) is expected to
                // include it.
                RecentEnd blocked = list.blockedAt(now).stream()
                        .filter(e -> e.id().equals(VENOM)).findFirst().orElse(null);
                helper.assertTrue(blocked != null && !blocked.effect() && blocked.level() == 1
                                && blocked.reason() == EndReason.RESISTED,
                        "Venom I is not listed as blocked: " + list.recent());
                // A block counts as something escaped, so it must not also show up among the ended
                // entries.
                helper.assertTrue(list.endedAt(now).stream().noneMatch(e -> e.id().equals(VENOM)),
                        "a blocked condition is listed as ended too");

                // Venom II is worth 70 — above Toxin 62.
                Optional<Condition> second = Conditions.apply(player,
                        Condition.of(VENOM, Polarity.BANE, Origin.of(pig, player), now, 200).withStage(2));
                // Strength 70 is above 62, so the condition lands but is only weakened.
                helper.assertTrue(second.isPresent() && Conditions.has(player, VENOM),
                        "Venom II (strength 70) was blocked by Toxin 62");
                // 62% resisted: 38% of the base 200 remains
                helper.assertTrue(second.get().endsAt() - second.get().startedAt() == 76,
                        "Venom II lasts " + (second.get().endsAt() - second.get().startedAt())
                                + " ticks, not 38% of 200");

                // The resistance result survives into the stored data.
                helper.assertTrue(ConditionResist.of(second.get())
                                .map(l -> l.percent() == 62 && l.resistance() == ResistKind.TOXIN)
                                .orElse(false),
                        "Venom II does not keep what Toxin did: " + second.get().data());
                // The second event belongs to the landed stage II, so it is not blocked and has
                // level 1.
                helper.assertTrue(seen.size() == 2 && !seen.get(1).getResult().blocked()
                        && seen.get(1).getLevel() == 1, "landing Venom II posted " + describe(seen));
                helper.succeed();
            } finally {
                // If the listener stayed on the global bus after the test, it would keep
                // collecting events.
                NeoForge.EVENT_BUS.unregister(listener);
                ConditionGameTests.leave(helper, player);
            }
        });
    }

    /** Toxin 40 shortens Venom I to 60% of its duration. */
    private static void shortensCondition(GameTestHelper helper) {
        // Toxin 40 is below Venom I's strength of 60, so this case checks shortening and not
        // blocking.
        ServerPlayer player = ConditionGameTests.player(helper, "resists");
        Pig pig = helper.spawn(EntityTypes.PIG, new BlockPos(1, 1, 1));
        afterVisible(helper, pig, () -> {
            Listener listener = listen(player);
            List<ResistedEvent> seen = listener.seen;
            try {
                setResistance(helper, player, ResistKind.TOXIN, 40.0);
                long now = helper.getLevel().getGameTime();
                Condition landed = Conditions.apply(
                        player, Condition.of(VENOM, Polarity.BANE, Origin.of(pig, player), now, 200)).orElse(null);
                helper.assertTrue(landed != null, "Venom I did not land at Toxin 40");
                // 200 × (1 − 0.40) = 120 ticks.
                helper.assertTrue(landed.endsAt() - landed.startedAt() == 120,
                        "Venom I lasts " + (landed.endsAt() - landed.startedAt()) + " ticks, not 60% of 200");
                // The stored Condition is exactly what landed.
                Condition stored = Conditions.get(player, VENOM).orElse(null);
                // Compares the whole stored Condition with the returned one, which covers the
                // shortened end time and the resistance data as well.
                helper.assertTrue(stored != null && stored.equals(landed), "what landed is not what is stored");
                helper.assertTrue(ConditionResist.of(stored).map(l -> l.percent() == 40).orElse(false),
                        "the stored percent is not 40: " + stored.data());
                // The factor is 1 − 40/100 = 0.60. The tolerance allows for rounding in the
                // double.
                helper.assertTrue(Math.abs(ConditionResist.factor(stored) - 0.60) < 1.0e-9,
                        "the stored factor is not 0.6");
                helper.assertTrue(seen.size() == 1 && seen.getFirst().getResult().percent() == 40
                                && !seen.getFirst().getResult().blocked(),
                        "shortening Venom I posted " + describe(seen));
                // Weakened is not blocked: a shortened condition never enters the list.
                helper.assertTrue(ConditionData.get(player).blockedAt(now).isEmpty(),
                        "a shortened condition is listed as blocked");
                helper.succeed();
            } finally {
                NeoForge.EVENT_BUS.unregister(listener);
                ConditionGameTests.leave(helper, player);
            }
        });
    }

    /** Self-given Venom, Venom from your own ability, and boons land unresisted. */
    private static void selfGiven(GameTestHelper helper) {
        // The self-given and ability cases need no pig, so they run at once. Only the boon case
        // waits for the pig.
        ServerPlayer player = ConditionGameTests.player(helper, "ownprice");
        Listener listener = listen(player);
        List<ResistedEvent> seen = listener.seen;
        try {
            setResistance(helper, player, ResistKind.TOXIN, 62.0);
            long now = helper.getLevel().getGameTime();

            // Self-given.
            Condition own = Conditions.apply(
                    player, Condition.of(VENOM, Polarity.BANE, Origin.of(player, player), now, 200)).orElse(null);
            // A condition whose origin is the player itself is expected to be typed SELF.
            helper.assertTrue(own != null && own.origin().type() == Origin.Type.SELF,
                    "self-given Venom was blocked: " + own);
            helper.assertTrue(own.endsAt() - own.startedAt() == 200,
                    "self-given Venom was shortened to " + (own.endsAt() - own.startedAt()));
            helper.assertTrue(ConditionResist.of(own).isEmpty(),
                    "self-given Venom keeps a resistance result");
            // Removes Venom, so each case applies it with none already present and the next
            // duration is checked on its own.
            Conditions.end(player, VENOM, EndReason.REMOVED);

            // Your own ability is yourself too.
            Origin ability = Origin.ability(id("gametest_ability"),
                    Component.literal("Test"), player);
            // The ability origin names the player as source, so it is expected to count as
            // self-given.
            Condition byAbility = Conditions.apply(
                    player, Condition.of(VENOM, Polarity.BANE, ability, now, 200)).orElse(null);
            helper.assertTrue(byAbility != null && byAbility.endsAt() - byAbility.startedAt() == 200,
                    "Venom from its own ability was resisted: " + byAbility);
            Conditions.end(player, VENOM, EndReason.REMOVED);

            // A boon is never resisted, whoever gives it.
            Pig pig = helper.spawn(EntityTypes.PIG, new BlockPos(1, 1, 1));
            // Only the boon case needs the pig, so only this part waits until the pig is visible.
            // The listener is unregistered and the player leaves once this body has run.
            afterVisible(helper, pig, () -> {
                try {
                    // The source is the pig, which would trigger resistance for a bane. The boon
                    // polarity alone must keep it unresisted.
                    Condition boon = Conditions.apply(
                            player, Condition.of(VENOM, Polarity.BOON, Origin.of(pig, player), now, 200)).orElse(null);
                    helper.assertTrue(boon != null && boon.endsAt() - boon.startedAt() == 200,
                            "a boon was resisted: " + boon);
                    // Nothing should have been resisted, so no event should be posted. The
                    // listener is still registered here, so an event posted by the boon is seen.
                    helper.assertTrue(seen.isEmpty(), "unresisted conditions posted " + describe(seen));
                    // succeed is called only here, so the test passes only after the boon case has
                    // run on a later tick.
                    helper.succeed();
                } finally {
                    NeoForge.EVENT_BUS.unregister(listener);
                    ConditionGameTests.leave(helper, player);
                }
            });
        } catch (RuntimeException | Error e) {
            // Catches failures thrown before afterVisible is scheduled, or while scheduling it.
            // Once the callback is scheduled, its inner finally does the cleanup, so this path
            // does not run a second time.
            NeoForge.EVENT_BUS.unregister(listener);
            ConditionGameTests.leave(helper, player);
            throw e;
        }
    }

    /** A blocked vanilla effect is listed in BLOCKED under its effect id, only once even when
     * blocked twice, and reads "blocked by Toxin 62". */
    private static void blockedList(GameTestHelper helper) {
        // No listener is registered here. This case checks only the stored blocked and ended
        // lists.
        ServerPlayer player = ConditionGameTests.player(helper, "blocked");
        Pig pig = helper.spawn(EntityTypes.PIG, new BlockPos(1, 1, 1));
        afterVisible(helper, pig, () -> {
            try {
                setResistance(helper, player, ResistKind.TOXIN, 62.0);
                long now = helper.getLevel().getGameTime();

                // through the real engine path
                player.addEffect(new MobEffectInstance(MobEffects.POISON, 200), pig);
                // The second identical apply is what the once-only check below relies on.
                player.addEffect(new MobEffectInstance(MobEffects.POISON, 200), pig);
                helper.assertTrue(!player.hasEffect(MobEffects.POISON), "Poison landed through Toxin 62");

                Conditions.apply(player, Condition.of(VENOM, Polarity.BANE, Origin.of(pig, player), now, 200));
                // a marker that ends normally, for the recently-ended list
                Conditions.apply(player, Condition.of(ConditionGameTests.MARKER, Polarity.BANE,
                        Origin.of(pig, player), now, 200));
                // Ending the marker with REMOVED puts exactly one entry in the recently-ended
                // list. Both blocks must stay out of it.
                Conditions.end(player, ConditionGameTests.MARKER, EndReason.REMOVED);

                ConditionList list = ConditionData.get(player);
                List<RecentEnd> blocked = list.blockedAt(now);
                List<RecentEnd> ended = list.endedAt(now);

                // a blocked *effect* is queryable too — keyed by its effect id
                RecentEnd poison = blocked.stream().filter(e -> e.id().equals(POISON)).findFirst().orElse(null);
                // Effect entries are expected to carry level 0 and the bane polarity.
                helper.assertTrue(poison != null && poison.effect() && poison.level() == 0
                                && poison.polarity() == Polarity.BANE,
                        "Poison is not listed as a blocked effect: " + blocked);
                // the same effect blocked twice is listed once
                helper.assertTrue(blocked.stream().filter(e -> e.id().equals(POISON)).count() == 1,
                        "Poison blocked twice is listed twice: " + blocked);
                helper.assertTrue(blocked.stream().anyMatch(e -> e.id().equals(VENOM) && !e.effect()),
                        "Venom is not listed as blocked: " + blocked);
                // One Poison entry plus one Venom entry is 2. Another entry or a duplicate would
                // change this count.
                helper.assertTrue(blocked.size() == 2, "BLOCKED should hold Poison and Venom: " + blocked);

                // each entry reads "blocked by Toxin 62" through a translatable key with two args
                for (RecentEnd e : blocked) {
                    // An absent by() turns into an empty component, so the instanceof test fails
                    // with a message instead of throwing.
                    Component by = e.by().orElse(Component.empty());
                    // The second argument must be the string "62". The first is not checked here.
                    helper.assertTrue(by.getContents() instanceof TranslatableContents t
                                    && t.getKey().equals("melnevex_core.condition.blocked_by")
                                    && t.getArgs().length == 2 && "62".equals(t.getArgs()[1]),
                            e.id() + " does not read \"blocked by Toxin 62\": " + by);
                }

                // blocking leaves the recently-ended list alone
                helper.assertTrue(ended.size() == 1 && ended.getFirst().id().equals(ConditionGameTests.MARKER)
                                && ended.getFirst().reason() == EndReason.REMOVED,
                        "recently ended should hold only the marker: " + ended);
                helper.succeed();
            } finally {
                ConditionGameTests.leave(helper, player);
            }
        });
    }

    /**
     * Registers on the global NeoForge bus. The caller must unregister the returned listener,
     * which each test does in a finally block.
     */
    private static Listener listen(ServerPlayer player) {
        Listener listener = new Listener(player);
        NeoForge.EVENT_BUS.addListener(ResistedEvent.class, listener);
        return listener;
    }

    /**
     * Collects ResistedEvents for a single player, in the order they are posted.
     */
    private static final class Listener implements Consumer<ResistedEvent> {
        private final ServerPlayer target;
        final List<ResistedEvent> seen = new ArrayList<>();

        Listener(ServerPlayer target) {
            this.target = target;
        }

        @Override
        public void accept(ResistedEvent event) {
            // Matches the player by identity, so events for other entities on the same bus, for
            // example from tests running in parallel, are ignored.
            if (event.getTarget() == target) {
                seen.add(event);
            }
        }
    }

    /** Sets the player's resistance of the given kind to exactly value by shifting its base. */
    private static void setResistance(GameTestHelper helper, ServerPlayer player,
                                      ResistKind kind, double value) {
        // The attribute comes from the kind, so every ResistKind used here needs an attribute on
        // players.
        AttributeInstance attribute = player.getAttribute(kind.attribute());
        helper.assertTrue(attribute != null, "the player has no " + kind.id() + " resistance");
        // Shifts the base by the gap between target and current value. Example: base 10 and
        // current 15 with target 62 gives base 57. With additive modifiers the value becomes 62,
        // and the check below confirms the value that Resistances reads.
        attribute.setBaseValue(attribute.getBaseValue() + value - attribute.getValue());
        helper.assertTrue(Math.abs(Resistances.value(player, kind) - value) < 1.0e-6,
                kind.id() + " is " + Resistances.value(player, kind) + ", not " + value);
    }

    /**
     * Turns the events into a readable list of ailment and result for failure messages.
     */
    private static String describe(List<ResistedEvent> events) {
        return events.stream()
                .map(e -> e.getAilment() + " " + e.getResult())
                .toList().toString();
    }

    /**
     * Runs body once, on the first tick the entity is visible in the level.
     */
    private static void afterVisible(GameTestHelper helper, Entity entity, Runnable body) {
        // A one-element array lets the lambda change the flag. The tick callback keeps firing
        // after this, and the flag stops body from running again.
        boolean[] started = {false};
        helper.onEachTick(() -> {
            // Looks up the entity by UUID in the level, which finds it only once it has been added
            // there.
            if (!started[0] && helper.getLevel().getEntity(entity.getUUID()) != null) {
                started[0] = true;
                body.run();
            }
        });
    }
}
