package com.melnevex.adventure.creature;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * One game test per creature: spawns it on a stone floor and keeps it for five seconds.
 *
 * <p>A creature passes when:
 * <ul>
 *   <li>its mob category matches its kind;</li>
 *   <li>it is an {@code Enemy} exactly when it is hostile;</li>
 *   <li>its spawn egg spawns it;</li>
 *   <li>it has a loot table;</li>
 *   <li>it, and its baby if it can have one, are still alive after five seconds;</li>
 *   <li>it can be saved and loaded back.</li>
 * </ul>
 *
 * <p>The structure is vanilla's empty one.
 */
public final class CreatureGameTests {

    /**
     * Vanilla's empty structure; the test builds its own floor.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION,
                    "melnevex_adventure");

    static {
        // One test function per creature listed in Creatures.
        for (Creature<?> creature : Creatures.all()) {
            // One function per creature, registered under creature_<id>, the same name register
            // uses for the test itself.
            FUNCTIONS.register(name(creature), () -> helper -> lives(helper, creature));
        }
    }

    /** Registers the test functions and the test listener on the mod bus. */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(CreatureGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // One shared environment with no extra conditions serves every creature test.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("creatures"),
                new TestEnvironmentDefinition.AllOf());

        for (Creature<?> creature : Creatures.all()) {
            // Each test may run for 200 ticks, twice the 100-tick wait, so the delayed checks
            // finish before the timeout; the required flag makes a failure fail the run.
            TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(environment,
                    EMPTY_STRUCTURE, 200, 0, true, Rotation.NONE);
            event.registerTest(id(name(creature)),
                    new FunctionGameTestInstance(ResourceKey.create(
                            Registries.TEST_FUNCTION, id(name(creature))),
                            data));
        }
    }

    //region The test

    private static void lives(GameTestHelper helper, Creature<?> creature) {
        ServerLevel level = helper.getLevel();

        // A 5×5 stone floor.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }

        // An adult, and a baby when the creature can have one.
        Mob adult = helper.spawn(creature.type(), new BlockPos(2, 1, 2));
        Mob baby = null;
        // Only ageable mobs get a baby; for others baby stays null and the delayed check skips it.
        if (adult instanceof AgeableMob) {
            baby = helper.spawn(creature.type(), new BlockPos(1, 1, 1));
            baby.setBaby(true);
        }

        assertions(helper, level, creature, adult, baby);

        // The baby is copied into an effectively final local so the delayed lambda can use it.
        Mob young = baby;
        helper.runAfterDelay(100, () -> { // 100 ticks: five seconds
            helper.assertTrue(adult.isAlive() && !adult.isRemoved(),
                    creature.id() + ": did not survive five seconds on flat ground");
            // The baby must still be a baby after 100 ticks, catching types that grow up at once.
            helper.assertTrue(young == null || (young.isAlive() && young.isBaby()),
                    creature.id() + ": its baby did not survive, or grew up at once");
            savedAndRestored(helper, level, creature, adult);
            helper.succeed();
        });
    }

    //endregion

    //region The assertions

    /** The checks that need no waiting. */
    private static void assertions(GameTestHelper helper, ServerLevel level,
                                   Creature<?> creature, Mob adult, @Nullable Mob baby) {
        helper.assertTrue(creature.type().getCategory() == creature.category(),
                creature.id() + ": its mob category does not match its kind");

        // Kind and the Enemy interface must agree in both directions: hostile implies Enemy, and
        // Enemy implies hostile.
        helper.assertTrue((creature.kind() == Creature.Kind.HOSTILE) == (adult instanceof Enemy),
                creature.id() + ": hostile creatures, and only they, must be monsters"
                        + " (extend HostileCreature)");

        helper.assertTrue(SpawnEggItem.getType(new ItemStack(creature.egg())) == creature.type(),
                creature.id() + ": its spawn egg spawns something else");

        Optional<ResourceKey<LootTable>> loot = creature.type().getDefaultLootTable();
        // A loot table key alone is not enough; it must resolve to a loaded table other than the
        // empty one.
        helper.assertTrue(loot.isPresent()
                        && level.getServer().reloadableRegistries().getLootTable(loot.get()) != LootTable.EMPTY,
                creature.id() + ": no loot table (run scripts/generate_mobs.py)");
    }

    /** Saves the mob and loads it back as a new entity of the same type. */
    private static void savedAndRestored(GameTestHelper helper, ServerLevel level,
                                         Creature<?> creature, Mob mob) {
        // Save problems are discarded, so only the load-back assertion can fail this step.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                level.registryAccess());
        mob.saveWithoutId(out);

        // The saved data has no id, so the type is passed in explicitly and the result checked
        // against it.
        Entity loaded = EntityType.create(creature.type(), TagValueInput.create(ProblemReporter.DISCARDING,
                level.registryAccess(), out.buildResult()), level, EntitySpawnReason.LOAD).orElse(null);

        helper.assertTrue(loaded != null && loaded.getType() == creature.type(),
                creature.id() + ": does not load back from its save");
    }

    //endregion

    private static String name(Creature<?> creature) {
        return "creature_" + creature.id();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    private CreatureGameTests() {}
}
